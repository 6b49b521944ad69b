// Stand-in for the MapLibre renderer: compiled in place of the SDK (org.maplibre.gl:android-sdk) so the
// app builds and runs on the JVM, where the SDK's native map library cannot load.
package org.maplibre.android.style.layers;

/** Lines along the geometries of its source. */
public class LineLayer extends Layer {
    private final String sourceId;

    public LineLayer(String layerId, String sourceId) {
        super(layerId);
        this.sourceId = sourceId;
    }

    public String getSourceId() {
        return sourceId;
    }

    public LineLayer withProperties(PropertyValue<?>... properties) {
        setProperties(properties);
        return this;
    }

    public PropertyValue<String> getLineColor() { return property("line-color"); }
    public PropertyValue<Float> getLineWidth() { return property("line-width"); }
    public PropertyValue<Float> getLineOpacity() { return property("line-opacity"); }
    public PropertyValue<String> getLineCap() { return property("line-cap"); }
}
