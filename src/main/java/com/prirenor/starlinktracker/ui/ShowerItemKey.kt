/*
 * Index-based key lookup that applies the given key function to the item at that index.
 */
package com.prirenor.starlinktracker.ui

import com.prirenor.starlinktracker.data.ShowerNight

class ShowerItemKey(
    private val key: (ShowerNight) -> Any,
    private val items: List<ShowerNight>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
