/*
 * Downloads map tiles around a point for offline use and deletes all stored regions. download
 * turns the point into bounds and asks OfflineManager to create a tile-pyramid region up to
 * MAX_ZOOM. It then attaches an observer and activates the region, reporting progress and then
 * either an error or null. deleteAll deletes every listed region and calls onDone once.
 */
package com.prirenor.starlinktracker.data

import android.content.Context
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion
import org.maplibre.android.offline.OfflineRegionError
import org.maplibre.android.offline.OfflineRegionStatus
import org.maplibre.android.offline.OfflineTilePyramidRegionDefinition
import kotlin.math.cos

/** Downloads a region of the map for offline viewing using MapLibre's native
 *  OfflineManager. */
object OfflineMaps {
    // Radius around the given point and the deepest zoom level that gets downloaded.
    private const val RADIUS_KM = 120.0
    private const val MAX_ZOOM = 11.0

    fun download(
        context: Context,
        styleUrl: String,
        lat: Double,
        lon: Double,
        onProgress: (Float) -> Unit,
        onDone: (error: String?) -> Unit,
    ) {
        // One degree of latitude is about 111 km, so 120 km gives roughly 1.08°.
        val latDelta = RADIUS_KM / 111.0
        // Longitude degrees shrink with cos(lat), and the 0.2 floor limits the width near the
        // poles: at 85° the span is about 5.4° instead of 12.4°.
        val lonDelta = RADIUS_KM / (111.0 * cos(Math.toRadians(lat)).coerceAtLeast(0.2))
        val bounds = LatLngBounds.Builder()
            .include(LatLng(lat + latDelta, lon + lonDelta))
            .include(LatLng(lat - latDelta, lon - lonDelta))
            .build()
        val def = OfflineTilePyramidRegionDefinition(
            styleUrl, bounds, 0.0, MAX_ZOOM, context.resources.displayMetrics.density,
        )
        val name = "starlink-tracker".toByteArray()
        OfflineManager.getInstance(context).createOfflineRegion(def, name, object : OfflineManager.CreateOfflineRegionCallback {
            override fun onCreate(offlineRegion: OfflineRegion) {
                offlineRegion.setObserver(object : OfflineRegion.OfflineRegionObserver {
                    override fun onStatusChanged(status: OfflineRegionStatus) {
                        // The floor of 1 avoids dividing by zero while the required count is still
                        // 0, and the ratio is clamped to 0..1.
                        val req = status.requiredResourceCount.coerceAtLeast(1)
                        onProgress((status.completedResourceCount.toFloat() / req).coerceIn(0f, 1f))
                        // Stops the region and detaches this observer before reporting success
                        // with a null error.
                        if (status.isComplete) {
                            offlineRegion.setDownloadState(OfflineRegion.STATE_INACTIVE)
                            offlineRegion.setObserver(null)
                            onDone(null)
                        }
                    }
                    override fun onError(error: OfflineRegionError) {}
                    override fun mapboxTileCountLimitExceeded(limit: Long) {
                        offlineRegion.setDownloadState(OfflineRegion.STATE_INACTIVE)
                        onDone("Tile limit reached ($limit)")
                    }
                })
                // Downloading starts only after the observer is set, so it receives the first
                // status updates.
                offlineRegion.setDownloadState(OfflineRegion.STATE_ACTIVE)
            }
            override fun onError(error: String) = onDone(error)
        })
    }

    /** Delete every downloaded offline region. */
    fun deleteAll(context: Context, onDone: () -> Unit) {
        OfflineManager.getInstance(context).listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            override fun onList(offlineRegions: Array<OfflineRegion>?) {
                val regions = offlineRegions ?: emptyArray()
                // With nothing to delete, no delete callback would ever run, so onDone is called
                // at once.
                if (regions.isEmpty()) { onDone(); return }
                // Counts outstanding deletes, and both success and failure decrement it, so with 3
                // regions onDone runs on the third callback.
                var left = regions.size
                for (r in regions) r.delete(object : OfflineRegion.OfflineRegionDeleteCallback {
                    override fun onDelete() { if (--left == 0) onDone() }
                    override fun onError(error: String) { if (--left == 0) onDone() }
                })
            }
            override fun onError(error: String) = onDone()
        })
    }
}
