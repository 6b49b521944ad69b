/*
 * Releases a map view's lifecycle binding when a Compose DisposableEffect leaves composition.
 */
package com.prirenor.starlinktracker.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import org.maplibre.android.maps.MapView

internal class MapViewDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val mapView: MapView
) : DisposableEffectResult {
    /**
     * Unregistering the observer keeps later lifecycle events from lifecycleOwner from reaching
     * the map view after onDestroy.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        mapView.onDestroy()
    }
}
