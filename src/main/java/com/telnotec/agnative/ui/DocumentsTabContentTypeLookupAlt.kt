/*
 * Maps a list index to the contentType result for the item there; an out-of-range index throws.
 */
package com.telnotec.agnative.ui

class DocumentsTabContentTypeLookupAlt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
