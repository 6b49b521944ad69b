/*
 * Wraps the view model's dismissUpdate call as a no-argument function object.
 */
package com.prirenor.starlinktracker.ui

internal class DismissUpdateFunction(private val vm: TrackerViewModel) : () -> Unit {
    override fun invoke() = vm.dismissUpdate()
}
