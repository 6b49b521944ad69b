// Stand-in for the MapLibre renderer: compiled in place of the SDK (org.maplibre.gl:android-sdk) so the
// app builds and runs on the JVM, where the SDK's native map library cannot load.
package org.maplibre.android.style.layers;

import java.util.LinkedHashMap;
import java.util.Map;

/** A style layer: its id and the properties set on it, by name. */
public abstract class Layer {
    private final String id;
    private final Map<String, PropertyValue<?>> properties = new LinkedHashMap<>();

    protected Layer(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setProperties(PropertyValue<?>... values) {
        for (PropertyValue<?> v : values) properties.put(v.name, v);
    }

    /** The value last set under {@code name}, or a null value; backs the SDK's typed getters. */
    @SuppressWarnings("unchecked")
    protected <T> PropertyValue<T> property(String name) {
        PropertyValue<?> v = properties.get(name);
        return v != null ? (PropertyValue<T>) v : new PropertyValue<>(name, null);
    }

    public PropertyValue<String> getVisibility() {
        PropertyValue<String> v = property("visibility");
        return v.value != null ? v : new PropertyValue<>("visibility", "visible");
    }
}
