/*
 * A key function that returns null for every item, so no item gets an explicit key.
 */
package com.prirenor.starlinktracker.ui

internal object DefaultKeyFunction : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
