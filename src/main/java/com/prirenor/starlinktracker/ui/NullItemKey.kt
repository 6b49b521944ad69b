package com.prirenor.starlinktracker.ui

/** Returns null for every item. */
object NullItemKey : (Any?) -> Any? {
    /**
     * Null here means the item gets no explicit key.
     */
    override fun invoke(item: Any?): Any? = null
}
