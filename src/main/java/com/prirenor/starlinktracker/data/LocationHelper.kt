package com.prirenor.starlinktracker.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/** Device location; nothing is looked up without a granted location permission. */
object LocationHelper {

    val PERMISSIONS = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )

    /** True when either fine or coarse location is granted. */
    fun hasPermission(context: Context): Boolean =
        PERMISSIONS.any {
            // Either permission alone is enough. Coarse-only grants still count.
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }

    /** Foreground location permission, plus background location on Android 10+. */
    fun hasBackgroundPermission(context: Context): Boolean =
        hasPermission(context) &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                ContextCompat.checkSelfPermission(
                    context, Manifest.permission.ACCESS_BACKGROUND_LOCATION
                ) == PackageManager.PERMISSION_GRANTED)

    /** Suspends for a location fix, or gives up with null after [timeoutMs]. */
    suspend fun awaitLocation(context: Context, timeoutMs: Long = 20_000L): Location? =
        withTimeoutOrNull(timeoutMs) {
            suspendCancellableCoroutine { cont ->
                Handler(Looper.getMainLooper()).post {
                    // A fix that arrives after the timeout has cancelled the coroutine is dropped.
                    getLocation(context) { loc -> if (cont.isActive) cont.resume(loc) }
                }
            }
        }

    /** Callback variant of [awaitLocation]; null when there is no permission, location service or fix. */
    @Suppress("MissingPermission")
    fun getLocation(context: Context, onResult: (Location?) -> Unit) {
        if (!hasPermission(context)) { onResult(null); return }
        val lm = context.getSystemService(LocationManager::class.java) ?: run { onResult(null); return }
        val enabled = lm.getProviders(true)
        // Providers that throw are skipped, and the newest fix among the rest is kept.
        val cached = enabled.mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time }
        // usable cached fix (last 10 min) -> answer immediately
        if (cached != null && System.currentTimeMillis() - cached.time < 10 * 60 * 1000L) {
            onResult(cached); return
        }
        // Tried in this order, and only if the provider is enabled.
        val provider = listOf(
            LocationManager.FUSED_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.GPS_PROVIDER
        ).firstOrNull { enabled.contains(it) }
        // Without a preferred provider, a stale cached fix, or null, is returned.
        if (provider == null) { onResult(cached); return }

        // request a fresh fix; on API 30+ a missing fix falls back to the cached one
        if (Build.VERSION.SDK_INT >= 30) {
            lm.getCurrentLocation(provider, null, context.mainExecutor) { fix ->
                onResult(fix ?: cached)
            }
        } else {
            // This path has no cached fallback and calls back only when a fix arrives, so
            // awaitLocation relies on its timeout.
            lm.requestSingleUpdate(provider, object : LocationListener {
                override fun onLocationChanged(location: Location) = onResult(location)
            }, Looper.getMainLooper())
        }
    }
}
