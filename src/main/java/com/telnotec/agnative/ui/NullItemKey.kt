/*
 * Key function that ignores its item and always returns null.
 */
package com.telnotec.agnative.ui

// Returns null for every item.
private object NullItemKey : (Any?) -> Any? {
    override operator fun invoke(item: Any?): Any? = null
}
