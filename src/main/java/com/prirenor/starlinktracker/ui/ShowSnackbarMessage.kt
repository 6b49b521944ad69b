/*
 * Shows msg in the snackbar host and suspends until it is dismissed, ignoring the returned result.
 */
package com.prirenor.starlinktracker.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun showSnackbarMessage(snackbar: SnackbarHostState, msg: String) {
    snackbar.showSnackbar(msg)
}
