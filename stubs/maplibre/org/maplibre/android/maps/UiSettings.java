// Stand-in for the MapLibre renderer: compiled in place of the SDK (org.maplibre.gl:android-sdk) so the
// app builds and runs on the JVM, where the SDK's native map library cannot load.
package org.maplibre.android.maps;

/** The map's ornaments and gestures; the stand-in only keeps the switches. */
public final class UiSettings {
    private boolean compass = true;
    private boolean attribution = true;
    private boolean logo = true;
    private boolean rotateGestures = true;
    private boolean tiltGestures = true;

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) { compass = enabled; }
    public boolean isCompassEnabled() { return compass; }
    public void setAttributionEnabled(boolean enabled) { attribution = enabled; }
    public boolean isAttributionEnabled() { return attribution; }
    public void setLogoEnabled(boolean enabled) { logo = enabled; }
    public boolean isLogoEnabled() { return logo; }
    public void setRotateGesturesEnabled(boolean enabled) { rotateGestures = enabled; }
    public boolean isRotateGesturesEnabled() { return rotateGestures; }
    public void setTiltGesturesEnabled(boolean enabled) { tiltGestures = enabled; }
    public boolean isTiltGesturesEnabled() { return tiltGestures; }
}
