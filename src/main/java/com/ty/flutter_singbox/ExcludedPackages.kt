/*
 * Adapts a list of package names to libbox's StringIterator by delegating hasNext and next to the
 * list's own iterator.
 */
package com.ty.flutter_singbox

import io.nekohasekai.libbox.StringIterator

class ExcludedPackages(list: List<String>) : StringIterator, Iterator<String> by list.iterator()
