// Serves the stand-in repository over HTTP on 127.0.0.1 while this project builds; postbuild.groovy
// stops it, and timeout does if the build never gets there.
context.server = new ProcessBuilder('timeout', '300', '/usr/bin/python3', '-m', 'http.server', '--bind', '127.0.0.1',
        '18089', '--directory', new File(basedir, '../../../stubs/repo').path)
        .redirectErrorStream(true).redirectOutput(new File(basedir, 'http.log')).start()
for (i in 1..50) {
    try { new Socket('127.0.0.1', 18089).close(); return true } catch (IOException e) { sleep 100 }
}
return false
