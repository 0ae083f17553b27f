def work = new File(basedir, 'work')
assert new File(work, 'artifact.log').text == 'sb1.stub:widget-1.0\n'
def full = new File(work, 'full.log').readLines()
assert full.size() == 4
['jar:1.0', 'pom:1.0', 'zip:sources:1.0', 'jar:tests:2.0'].eachWithIndex { a, i -> assert full[i].startsWith("sb1.stub:widget:$a < central") }
assert new File(work, 'other.log').text == ''
