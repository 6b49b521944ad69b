/*
 * Adapts a per-item content-type function to an index lookup over items.
 */
package com.prirenor.starlinktracker.ui

internal class BodyItemContentType(
    private val contentType: (BodyInfo) -> Any?,
    private val items: List<BodyInfo>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
