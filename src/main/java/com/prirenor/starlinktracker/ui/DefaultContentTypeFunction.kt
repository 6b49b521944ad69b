/*
 * A content-type function that returns null for every item, whatever the item is.
 */
package com.prirenor.starlinktracker.ui

internal object DefaultContentTypeFunction : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
