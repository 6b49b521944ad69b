/*
 * Adapts a content-type function on ShowerNight to index lookups; indexes outside items throw.
 */
package com.prirenor.starlinktracker.ui

import com.prirenor.starlinktracker.data.ShowerNight

class ShowerItemContentType(
    private val contentType: (ShowerNight) -> Any?,
    private val items: List<ShowerNight>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
