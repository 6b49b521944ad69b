// Stand-in for the MapLibre renderer: compiled in place of the SDK (org.maplibre.gl:android-sdk) so the
// app builds and runs on the JVM, where the SDK's native map library cannot load.
package org.maplibre.android.offline;

/** A download error; the stand-in never fails, so none is made. */
public final class OfflineRegionError {
}
