/*
 * Forwards a minute offset to the view model's setTimeOffset as an Int callback.
 */
package com.prirenor.starlinktracker.ui

internal class SetTimeOffsetFunction(private val vm: TrackerViewModel) : (Int) -> Unit {
    override fun invoke(minutes: Int) = vm.setTimeOffset(minutes)
}
