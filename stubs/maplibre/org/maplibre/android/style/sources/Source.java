// Stand-in for the MapLibre renderer: compiled in place of the SDK (org.maplibre.gl:android-sdk) so the
// app builds and runs on the JVM, where the SDK's native map library cannot load.
package org.maplibre.android.style.sources;

/** A named data source of a style. */
public abstract class Source {
    private final String id;

    protected Source(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
