/*
 * Maps a list index to the content type that contentType computes for the item at that index.
 */
package com.prirenor.starlinktracker.ui

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}
