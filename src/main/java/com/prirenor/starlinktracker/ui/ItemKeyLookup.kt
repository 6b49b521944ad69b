/*
 * Turns an item-based key function into a lookup by index over a list.
 */
package com.prirenor.starlinktracker.ui

private class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
