/*
 * Forwards each invocation to the view model's installUpdate as a no-argument callback.
 */
package com.prirenor.starlinktracker.ui

internal class InstallUpdateFunction(private val vm: TrackerViewModel) : () -> Unit {
    override fun invoke() = vm.installUpdate()
}
