/*
 * Binds one SearchResult to onPick so the pick works as a no-argument click handler.
 */
package com.prirenor.starlinktracker.ui

internal class PickResultAction(private val onPick: (SearchResult) -> Unit, private val result: SearchResult) : () -> Unit {
    override fun invoke() = onPick(result)
}
