package com.prirenor.starlinktracker.ui

/**
 * Passes the checkbox state straight to setClearSkiesOnly; nothing is filtered here.
 */
internal class ClearSkiesOnlyFunction(
    private val viewModel: TrackerViewModel,
) : Function1<Boolean, Unit> {
    override fun invoke(check: Boolean): Unit {
        viewModel.setClearSkiesOnly(check)
    }
}
