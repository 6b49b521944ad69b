/*
 * Gives the lazy-list key for the TrainPass at a given index by applying the supplied key function
 * to it.
 */
package com.prirenor.starlinktracker.ui

import com.prirenor.starlinktracker.data.TrainPass

class TrainKeyFunction(
    private val key: (TrainPass) -> Any?,
    private val items: List<TrainPass>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items.get(index)
        return key(item)
    }
}
