// Stand-in for the MapLibre renderer: compiled in place of the SDK (org.maplibre.gl:android-sdk) so the
// app builds and runs on the JVM, where the SDK's native map library cannot load.
package org.maplibre.android.style.layers;

/** The images of a raster source. */
public class RasterLayer extends Layer {
    public RasterLayer(String layerId, String sourceId) {
        super(layerId);
    }

    public RasterLayer withProperties(PropertyValue<?>... properties) {
        return this;
    }
}
