/*
 * Turns an index into the result of applying key to the item at that index in items.
 */
package com.prirenor.starlinktracker.ui

private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        val item = items[index]
        return key(item)
    }
}
