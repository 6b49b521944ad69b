/*
 * Passes each Boolean it receives to viewModel.setClearSkiesOnly, so it can serve as a Boolean
 * callback.
 */
package com.prirenor.starlinktracker.ui

internal class ClearSkiesOnlyFunction(
    private val viewModel: TrackerViewModel,
) : (Boolean) -> Unit {
    override fun invoke(check: Boolean) {
        viewModel.setClearSkiesOnly(check)
    }
}
