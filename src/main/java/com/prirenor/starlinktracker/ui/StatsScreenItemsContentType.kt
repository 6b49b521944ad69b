/*
 * Maps a list index to the content type of that index's item.
 */
package com.prirenor.starlinktracker.ui

internal class StatsScreenItemsContentType(val contentType: (Any?) -> Any?, val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
