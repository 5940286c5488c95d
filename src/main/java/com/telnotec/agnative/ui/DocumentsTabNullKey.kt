/*
 * Function object that ignores its argument and returns null for every input.
 */
package com.telnotec.agnative.ui

object DocumentsTabNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
