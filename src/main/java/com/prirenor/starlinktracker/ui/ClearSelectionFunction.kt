/*
 * Adapts the view model's clearSelection call into a plain no-argument callback.
 */
package com.prirenor.starlinktracker.ui

internal class ClearSelectionFunction(private val vm: TrackerViewModel) : () -> Unit {
    override fun invoke() = vm.clearSelection()
}
