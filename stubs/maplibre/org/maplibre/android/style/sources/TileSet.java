// Stand-in for the MapLibre renderer: compiled in place of the SDK (org.maplibre.gl:android-sdk) so the
// app builds and runs on the JVM, where the SDK's native map library cannot load.
package org.maplibre.android.style.sources;

/** A TileJSON description: its version, tile URL templates and zoom range. */
public final class TileSet {
    private float maxZoom = 22f;

    public TileSet(String tilejson, String... tiles) {
    }

    public float getMaxZoom() { return maxZoom; }
    public void setMaxZoom(float maxZoom) { this.maxZoom = maxZoom; }
}
