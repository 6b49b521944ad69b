/*
 * Exposes the view model's dismissWhatsNew call as a reusable no-argument callback.
 */
package com.prirenor.starlinktracker.ui

internal class DismissWhatsNewFunction(private val vm: TrackerViewModel) : () -> Unit {
    override fun invoke() = vm.dismissWhatsNew()
}
