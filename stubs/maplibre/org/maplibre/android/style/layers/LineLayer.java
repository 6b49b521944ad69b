// Stand-in for the MapLibre renderer: compiled in place of the SDK (org.maplibre.gl:android-sdk) so the
// app builds and runs on the JVM, where the SDK's native map library cannot load.
package org.maplibre.android.style.layers;

/** Lines along the geometries of its source. */
public class LineLayer extends Layer {
    public LineLayer(String layerId, String sourceId) {
        super(layerId);
    }

    public LineLayer withProperties(PropertyValue<?>... properties) {
        return this;
    }
}
