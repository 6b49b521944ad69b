/*
 * Wraps toggleAlerts as a Boolean callback, holding the view model, context and
 * notification-permission launcher, so callers pass only the enabled flag.
 */
package com.prirenor.starlinktracker.ui

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher

internal class ToggleAlertsFunction(
    private val vm: TrackerViewModel,
    private val context: Context,
    private val notifPermission: ManagedActivityResultLauncher<String, Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        toggleAlerts(vm, context, notifPermission, enabled)
    }
}
