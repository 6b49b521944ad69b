package com.prirenor.starlinktracker.ui

/**
 * Binds one SearchResult to onStar so it can serve as a no-argument handler.
 */
internal class StarToggleAction(private val onStar: (SearchResult) -> Unit, private val result: SearchResult) : () -> Unit {
    override fun invoke() = onStar(result)
}
