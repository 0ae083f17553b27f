/*
 * Resolves a configured list of Maven artifact coordinates into a local repository rooted at
 * workDir, then writes a log of what was fetched. execute parses each coordinate string. A fixed
 * version becomes a single request, while a version range is expanded by readVersions into one
 * request per matching version. All requests are resolved in one batch, and the results are
 * written to a file under workDir in a format chosen by fetchResultsLogType. getRepositorySystem
 * and newRepositorySession build the resolver services and the session, whose local repository is
 * workDir.
 */
package sb1.letty;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.repository.internal.DefaultArtifactDescriptorReader;
import org.apache.maven.repository.internal.DefaultVersionRangeResolver;
import org.apache.maven.repository.internal.DefaultVersionResolver;
import org.apache.maven.repository.internal.MavenRepositorySystemSession;
import org.sonatype.aether.RepositorySystem;
import org.sonatype.aether.RepositorySystemSession;
import org.sonatype.aether.artifact.Artifact;
import org.sonatype.aether.connector.async.AsyncRepositoryConnectorFactory;
import org.sonatype.aether.connector.file.FileRepositoryConnectorFactory;
import org.sonatype.aether.impl.ArtifactDescriptorReader;
import org.sonatype.aether.impl.VersionRangeResolver;
import org.sonatype.aether.impl.VersionResolver;
import org.sonatype.aether.impl.internal.DefaultServiceLocator;
import org.sonatype.aether.repository.LocalRepository;
import org.sonatype.aether.repository.RemoteRepository;
import org.sonatype.aether.resolution.ArtifactRequest;
import org.sonatype.aether.resolution.ArtifactResolutionException;
import org.sonatype.aether.resolution.ArtifactResult;
import org.sonatype.aether.resolution.VersionRangeRequest;
import org.sonatype.aether.resolution.VersionRangeResolutionException;
import org.sonatype.aether.resolution.VersionRangeResult;
import org.sonatype.aether.spi.connector.RepositoryConnectorFactory;
import org.sonatype.aether.transfer.MetadataNotFoundException;
import org.sonatype.aether.util.artifact.DefaultArtifact;
import org.sonatype.aether.version.Version;

@Mojo( name = "fetch" )
public class FetchMojo extends AbstractMojo {
	 /**
     * List of artifacts
     *
     */
    @Parameter( required = true )
    private List<String> artifacts;
    /**
     * Used both as the local repository root of every session and as the directory that holds the
     * results log file.
     */
    @Parameter( required = true )
    private File workDir;
    @Parameter( required = true )
    private String fetchResultsLogFile;
    /**
     * "artifact" lists only plain jars as group:artifact-version, and "full" lists each result's
     * string form. Any other value, or none, still writes the log file, but leaves it empty.
     */
    @Parameter
    private String fetchResultsLogType;
    
    /**
     * Remote repositories of the current project, attached to every artifact request and version
     * range request.
     */
    @Parameter( defaultValue = "${project.remoteProjectRepositories}", readonly = true )
    private List<RemoteRepository> projectRepos;
    private File outputDirectory;
  
    
    public void execute() throws MojoExecutionException
    {
        RepositorySystem repoSystem;
        try {
        	
        	repoSystem = getRepositorySystem();
        } catch (Exception e) {
        	throw new MojoExecutionException("Could not resolve any Maven repositories, check your local Maven configuration.");
        }
        RepositorySystemSession session = newRepositorySession(repoSystem);
        
        
        List<ArtifactRequest> artifactRequests = new ArrayList<ArtifactRequest>();
    	for (String coords : artifacts) {
    		String groupId;
    		String artifactId;
    		String version;
    		String extension;
    		String classifier;
    		

			try {
				  // For "org.x:lib:zip:src:1.0", groups 1, 2, 4, 6 and 7 are org.x, lib, zip, src
				  // and 1.0. For "org.x:lib:1.0", groups 4 and 6 are null, so extension falls back
				  // to jar and classifier to "".
				  Pattern p = Pattern.compile( "([^: ]+):([^: ]+)(:([^: ]*)(:([^: ]+))?)?:([^: ]+)" );
		            Matcher m = p.matcher( coords );
		            if ( !m.matches() )
		            {
		                throw new MojoExecutionException( "Bad artifact coordinates " + coords + ", expected format is <groupId>:<artifactId>[:<extension>[:<classifier>]]:<version>" );
		            }
		        groupId = m.group( 1 );
		        artifactId = m.group( 2 );
		        extension = get( m.group( 4 ), "jar" );
		        classifier = get( m.group( 6 ), "" );
		        version = m.group( 7 );
			} catch (Exception e) {
				// This catch also receives the mismatch exception thrown above, so both paths
				// report the same message.
				throw new MojoExecutionException( "Bad artifact coordinates " + coords + ", expected format is <groupId>:<artifactId>[:<extension>[:<classifier>]]:<version>" );
			}
			// Any bracket or parenthesis marks a range, so "1.0" is requested directly while
			// "[1.0,2.0)" is expanded. The direct path hands the whole coords string to
			// DefaultArtifact to parse.
			if ((! version.contains("[")) && (! version.contains("]")) && (! version.contains("(")) && (! version.contains(")"))){
				Artifact artifact = new DefaultArtifact( coords, null );
	    	    addArtifact(artifactRequests,artifact);
	    	}else{
	    		try {
					// Each version returned here becomes a separate request that reuses the parsed
					// extension and classifier. An empty result adds nothing for this coordinate.
					List<String> versionRange = readVersions(groupId, artifactId, version);
					for(String singleVersion : versionRange){
		    			Artifact artifact = new DefaultArtifact(groupId, artifactId, classifier, extension, singleVersion);
		    			addArtifact(artifactRequests,artifact);
		            }				
				} catch (IllegalStateException e) {
					// readVersions throws IllegalStateException for an unreadable repository, so
					// its own message is kept rather than the generic configuration message below.
					throw new MojoExecutionException( e.getMessage(), e.getCause() );
				} catch (Exception e) {
					throw new MojoExecutionException("Artifact version is not configured correctly, must either be in form x.y or [x,).", e );
				} 
	    	}
    	}    		

        List<ArtifactResult> artifactResults;
        try
        {
        	// Every request is resolved in a single call, so one unresolvable artifact fails the
        	// whole goal through ArtifactResolutionException.
        	artifactResults = repoSystem.resolveArtifacts( session, artifactRequests );
        }
        catch ( ArtifactResolutionException e )
        {
        	throw new MojoExecutionException(e.getMessage(),e);
        }catch ( NullPointerException e)
        {
            throw new MojoExecutionException(e.getMessage(),e);
        }
     

        StringBuilder fetchResultsLog = new StringBuilder();

        // With no results, nothing is logged, but the empty log file is still written below.
        if (artifactResults != null && artifactResults.size() > 0) {

            getLog().info( "Fetched the following Maven Artifacts to "+this.workDir+":" );
            for ( ArtifactResult artifactResult : artifactResults )
            {
            	// Only plain jars without classifier are listed in "artifact" mode
            	if ("artifact".equalsIgnoreCase(fetchResultsLogType)) {
                	// An empty classifier together with extension jar selects the main jar. For
                	// example, org.x:lib:1.0 produces the line "org.x:lib-1.0".
                	if ("".equalsIgnoreCase(artifactResult.getArtifact().getClassifier()) 
                			&& "jar".equalsIgnoreCase(artifactResult.getArtifact().getExtension())) {
                    	fetchResultsLog.append(artifactResult.getArtifact().getGroupId() + ":");
                    	fetchResultsLog.append(artifactResult.getArtifact().getArtifactId());
                    	fetchResultsLog.append("-" + artifactResult.getArtifact().getVersion() + "\n");
                	} 
            	} else if ("full".equalsIgnoreCase(fetchResultsLogType)) {
                	fetchResultsLog.append(artifactResult.toString() + "\n");
                }
                
                // Each result reaches the build log whatever log type is configured.
                getLog().info( artifactResult.toString() );
            }
        }

        try {
        	
        	// fetchResultsLogFile is resolved relative to workDir, and the file is overwritten on
        	// each run.
        	File resultsFile = new File( workDir, fetchResultsLogFile);
            FileUtils.writeStringToFile( resultsFile, fetchResultsLog.toString(), "UTF-8" );            
    	} catch (IOException e) {
    		throw new MojoExecutionException( "Could not write to fetch results log file " + workDir + fetchResultsLogFile + ". Check if path and permission settings." );
    	}    	
    }

    private static String get( String value, String defaultValue )
    {
        // Null and empty strings both take the default, which is how the optional regex groups
        // become jar and "".
        return ( value != null && value.length() > 0 ) ? value : defaultValue;
    }

    private void addArtifact(List<ArtifactRequest> artifactRequests, Artifact artifact){
    	 ArtifactRequest artifactRequest = new ArtifactRequest();
         artifactRequest.setArtifact( artifact );
         // Without these repositories, resolution would only look in the local repository under
         // workDir.
         artifactRequest.setRepositories( projectRepos);
         artifactRequests.add(artifactRequest);
    }
    
    /**
     * Builds its own repository system and session, independent of those made in execute. The
     * coordinate string carries no extension or classifier, so the range is queried on the
     * artifact's default form.
     */
    public List<String> readVersions(String groupId, String artifactId,
			String versionRange) {

		RepositorySystem rs = getRepositorySystem();
		RepositorySystemSession session = newRepositorySession(rs);
		
		Artifact artifact = new DefaultArtifact(groupId + ":" + artifactId + ":" + versionRange);
		
		VersionRangeRequest rangeRequest = new VersionRangeRequest();
        rangeRequest.setArtifact( artifact );
        rangeRequest.setRepositories( projectRepos );  
        VersionRangeResult rangeResult;
		try {
			rangeResult = rs.resolveVersionRange( session, rangeRequest );
			List<Version> versions = rangeResult.getVersions();
			// A valid range that found no version fails when a repository could not be read, rather
			// than when it merely lacks the metadata.
			for (Exception x : rangeResult.getExceptions()) {
				// If the versions list is empty and an exception other than
				// MetadataNotFoundException is present, this throws. If the only exceptions are
				// missing-metadata ones, an empty list is returned. When any version was found,
				// every exception is ignored.
				if (versions.isEmpty() && !(x instanceof MetadataNotFoundException)) {
					throw new IllegalStateException("Failed to resolve version range for " + artifact + ": " + x.getMessage(), x);
				}
			}
			List<String> versionStrings = new ArrayList<String>();
			for(Version v : versions){
				versionStrings.add(v.toString());
			}
			return versionStrings;
		} catch (VersionRangeResolutionException e) {
			// Wrapped unchecked, execute's generic catch reports this as a misconfigured version.
			throw new RuntimeException(e);
		}
	}
    
    /**
     * Called after the services are registered and before the RepositorySystem is requested. It
     * has no body.
     */
    private void customizeRepositorySystemServiceLocator( DefaultServiceLocator locator )
    {
    }

   
    /**
     * Runs after the local repository manager is set, so an overriding subclass sees a session
     * that is already configured.
     */
    protected void customizeMavenSession( MavenRepositorySystemSession session )
    {
    }
    
    private RepositorySystem getRepositorySystem()
    {
        DefaultServiceLocator locator = new DefaultServiceLocator();
        // Connector factories for remote transfers and for file-based repositories are both
        // registered. addService allows several implementations of one interface.
        locator.addService( RepositoryConnectorFactory.class, AsyncRepositoryConnectorFactory.class );
        locator.addService( RepositoryConnectorFactory.class, FileRepositoryConnectorFactory.class );
        // setService binds a single implementation of each resolver interface, using Maven's
        // versions of these resolvers, which readVersions and resolveArtifacts depend on.
        locator.setService(VersionResolver.class, DefaultVersionResolver.class);
        locator.setService(VersionRangeResolver.class, DefaultVersionRangeResolver.class);
        locator.setService(ArtifactDescriptorReader.class, DefaultArtifactDescriptorReader.class);
        customizeRepositorySystemServiceLocator( locator );
        return locator.getService(RepositorySystem.class);
    }

    private RepositorySystemSession newRepositorySession( RepositorySystem rs )
    {
    	MavenRepositorySystemSession session = new MavenRepositorySystemSession();
    	// Points the local repository at workDir, so resolved artifacts are stored there instead
    	// of in the user's usual local repository.
    	session.setLocalRepositoryManager( rs.newLocalRepositoryManager( new LocalRepository( workDir ) ) );
        customizeMavenSession( session );
        return session;
    }

 
}
