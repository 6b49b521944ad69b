/*
 * Key function that returns null for every item, whatever its type.
 */
package com.prirenor.starlinktracker.ui

private object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
