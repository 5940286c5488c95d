/*
 * Maps any item to a null content type, ignoring its argument.
 */
package com.telnotec.agnative.ui

internal object DocumentsTabNullContentType : (Any?) -> Nothing? {
    override fun invoke(any: Any?): Nothing? = null
}
