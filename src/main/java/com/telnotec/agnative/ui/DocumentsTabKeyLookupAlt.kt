/*
 * Maps a list index to a key by applying key to that item; an out-of-range index throws.
 */
package com.telnotec.agnative.ui

class DocumentsTabKeyLookupAlt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
