/*
 * Maps a list index to the key computed for that index's item.
 */
package com.prirenor.starlinktracker.ui

internal class StatsScreenItemsKey(val key: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
