// Stand-in for the MapLibre renderer: compiled in place of the SDK (org.maplibre.gl:android-sdk) so the
// app builds and runs on the JVM, where the SDK's native map library cannot load.
package org.maplibre.android.style.layers;

/** Circles at the points of its source. */
public class CircleLayer extends Layer {
    private final String sourceId;

    public CircleLayer(String layerId, String sourceId) {
        super(layerId);
        this.sourceId = sourceId;
    }

    public String getSourceId() {
        return sourceId;
    }

    public CircleLayer withProperties(PropertyValue<?>... properties) {
        setProperties(properties);
        return this;
    }

    public PropertyValue<Float> getCircleRadius() { return property("circle-radius"); }
    public PropertyValue<String> getCircleColor() { return property("circle-color"); }
    public PropertyValue<Float> getCircleOpacity() { return property("circle-opacity"); }
    public PropertyValue<Float> getCircleSortKey() { return property("circle-sort-key"); }
    public PropertyValue<String> getCircleStrokeColor() { return property("circle-stroke-color"); }
    public PropertyValue<Float> getCircleStrokeWidth() { return property("circle-stroke-width"); }
}
