/*
 * Resolves the content type for the TrainPass at a given index through the wrapped contentType
 * function, and an index outside items throws.
 */
package com.prirenor.starlinktracker.ui

import com.prirenor.starlinktracker.data.TrainPass

class TrainContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<TrainPass>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}
