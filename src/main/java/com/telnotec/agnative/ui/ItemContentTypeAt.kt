/*
 * Looks up the item at an index in a captured list and returns its content type, which may be
 * null.
 */
package com.telnotec.agnative.ui

// Index-based `contentType`: applies the item content type function to the item at the given index.
private class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override operator fun invoke(i: Int): Any? = contentType(items[i])
}
