/*
 * Adapts a per-item key function to index form by looking the item up in a captured list.
 */
package com.telnotec.agnative.ui

// Index-based `key`: applies the item key function to the item at the given index.
private class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * The list is read at call time, and an index outside it throws IndexOutOfBoundsException.
     */
    override operator fun invoke(i: Int): Any = key(items[i])
}
