/*
 * Key function that returns null for every item passed to it.
 */
package com.prirenor.starlinktracker.ui

private object LazyItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
