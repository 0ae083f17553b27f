def widget = new File(basedir, 'work/sb1/stub/widget')
for (f in ['1.0/widget-1.0.jar', '1.1/widget-1.1.pom', '1.1/widget-1.1-sources.zip', '2.0/widget-2.0-tests.jar']) {
    assert new File(widget, f).text == new File(basedir, "../../../stubs/repo/sb1/stub/widget/$f").text
}
