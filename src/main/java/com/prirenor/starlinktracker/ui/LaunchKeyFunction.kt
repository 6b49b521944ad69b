/*
 * Turns a list index into an item key by applying the supplied key function to the Launch at that
 * index.
 */
package com.prirenor.starlinktracker.ui

import com.prirenor.starlinktracker.data.Launch

class LaunchKeyFunction(
    private val key: (Launch) -> Any?,
    private val items: List<Launch>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return key(item)
    }
}
