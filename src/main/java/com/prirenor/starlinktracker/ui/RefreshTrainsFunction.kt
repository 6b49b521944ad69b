/*
 * A no-argument callback that asks the view model to refresh trains.
 */
package com.prirenor.starlinktracker.ui

internal class RefreshTrainsFunction(
    private val viewModel: TrackerViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refreshTrains()
    }
}
