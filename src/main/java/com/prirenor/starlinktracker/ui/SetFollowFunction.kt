/*
 * Passes a follow flag straight through to the view model's setFollow.
 */
package com.prirenor.starlinktracker.ui

internal class SetFollowFunction(private val vm: TrackerViewModel) : (Boolean) -> Unit {
    override fun invoke(follow: Boolean) = vm.setFollow(follow)
}
