package com.prirenor.starlinktracker.ui

/** Returns null for every item; captures no state */
internal object StatsScreenItemsDefaultKey : (Any?) -> Any? {
    /**
     * The argument is the list element itself; the result never depends on it.
     */
    override fun invoke(item: Any?): Any? = null
}
