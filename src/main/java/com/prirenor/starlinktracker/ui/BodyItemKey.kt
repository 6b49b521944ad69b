/*
 * Turns a per-item key function into an index-based key lookup.
 */
package com.prirenor.starlinktracker.ui

internal class BodyItemKey(
    private val key: (BodyInfo) -> Any,
    private val items: List<BodyInfo>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
