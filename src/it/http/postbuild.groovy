context.server.destroy()
def widget = new File(basedir, 'work/sb1/stub/widget')
for (f in ['1.0/widget-1.0.jar', '1.1/widget-1.1-sources.zip', '2.0/widget-2.0-sources.zip']) assert new File(widget, f).file
assert new File(basedir, 'http.log').text.contains('"GET /sb1/stub/widget/maven-metadata.xml HTTP/1.1" 200')
