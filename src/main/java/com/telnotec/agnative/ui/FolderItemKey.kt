/*
 * Turns a per-item key function into a per-index one; an out-of-range index throws.
 */
package com.telnotec.agnative.ui

internal class FolderItemKey constructor(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
