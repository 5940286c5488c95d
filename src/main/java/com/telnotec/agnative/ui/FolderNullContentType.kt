/*
 * Content-type function that returns null for every item it is given.
 */
package com.telnotec.agnative.ui

internal object FolderNullContentType : (Any?) -> Nothing? {
    override fun invoke(any: Any?): Nothing? = null
}
