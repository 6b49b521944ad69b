// Stand-in for the MapLibre renderer: compiled in place of the SDK (org.maplibre.gl:android-sdk) so the
// app builds and runs on the JVM, where the SDK's native map library cannot load.
package org.maplibre.android.style.layers;

/** One style property: its name (e.g. "circle-color") and its value or expression, neither kept. */
public class PropertyValue<T> {
    public PropertyValue(String name, T value) {
    }
}
