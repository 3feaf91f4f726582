package R1

import io.nekohasekai.libbox.StringIterator

class ExcludedPackages(list: List<String>) : StringIterator, Iterator<String> by list.iterator()
