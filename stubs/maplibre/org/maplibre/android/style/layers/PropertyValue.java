// Stand-in for the MapLibre renderer: compiled in place of the SDK (org.maplibre.gl:android-sdk) so the
// app builds and runs on the JVM, where the SDK's native map library cannot load.
package org.maplibre.android.style.layers;

import org.maplibre.android.style.expressions.Expression;

/** One style property: its name (e.g. "circle-color") and its value or expression. */
public class PropertyValue<T> {
    public final String name;
    public final T value;

    public PropertyValue(String name, T value) {
        this.name = name;
        this.value = value;
    }

    public boolean isExpression() {
        return value instanceof Expression;
    }

    public Expression getExpression() {
        return isExpression() ? (Expression) value : null;
    }

    public T getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + ": " + value;
    }
}
