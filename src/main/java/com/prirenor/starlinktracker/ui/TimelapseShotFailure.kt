/*
 * Error callback for timelapse shots that ignores the Throwable it receives.
 */
package com.prirenor.starlinktracker.ui

internal object TimelapseShotFailure : (Throwable) -> Unit { override fun invoke(error: Throwable) {} }
