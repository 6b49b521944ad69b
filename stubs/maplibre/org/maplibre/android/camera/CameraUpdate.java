// Stand-in for the MapLibre renderer: compiled in place of the SDK (org.maplibre.gl:android-sdk) so the
// app builds and runs on the JVM, where the SDK's native map library cannot load.
package org.maplibre.android.camera;

import org.maplibre.android.maps.MapLibreMap;

/** A camera change, turned into the new position against the map's current one. */
public interface CameraUpdate {
    CameraPosition getCameraPosition(MapLibreMap maplibreMap);
}
