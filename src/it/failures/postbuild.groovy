def log = new File(basedir, 'build.log').text
assert log.contains('Bad artifact coordinates sb1.stub:widget, expected format is')
assert log.contains('Could not find artifact sb1.stub:widget:jar:9.9 in central')
assert log.contains('Artifact version is not configured correctly, must either be in form x.y or [x,).')
assert log.contains('Failed to resolve version range for sb1.stub:widget:jar:[1.0]: Could not transfer metadata')
