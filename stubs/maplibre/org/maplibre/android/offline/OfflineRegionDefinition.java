// Stand-in for the MapLibre renderer: compiled in place of the SDK (org.maplibre.gl:android-sdk) so the
// app builds and runs on the JVM, where the SDK's native map library cannot load.
package org.maplibre.android.offline;

import org.maplibre.android.geometry.LatLngBounds;

/** What an offline region covers. */
public interface OfflineRegionDefinition {
    LatLngBounds getBounds();
    double getMinZoom();
    double getMaxZoom();
}
