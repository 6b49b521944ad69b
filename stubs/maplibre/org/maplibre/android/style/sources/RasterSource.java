// Stand-in for the MapLibre renderer: compiled in place of the SDK (org.maplibre.gl:android-sdk) so the
// app builds and runs on the JVM, where the SDK's native map library cannot load.
package org.maplibre.android.style.sources;

/** A source of raster tiles; nothing is fetched or drawn. */
public final class RasterSource extends Source {
    public RasterSource(String id, TileSet tileSet, int tileSize) {
        super(id);
    }
}
