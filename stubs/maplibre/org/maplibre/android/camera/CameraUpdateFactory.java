// Stand-in for the MapLibre renderer: compiled in place of the SDK (org.maplibre.gl:android-sdk) so the
// app builds and runs on the JVM, where the SDK's native map library cannot load.
package org.maplibre.android.camera;

import org.maplibre.android.geometry.LatLng;

/** Builds the camera changes the app asks for; each keeps whatever it does not set. */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    /** Fields of {@code position} left unset (null target, negative values) keep the map's current ones. */
    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return map -> {
            CameraPosition now = map.getCameraPosition();
            return new CameraPosition(position.target != null ? position.target : now.target,
                position.zoom >= 0 ? position.zoom : now.zoom,
                position.tilt >= 0 ? position.tilt : now.tilt,
                position.bearing >= 0 ? position.bearing : now.bearing);
        };
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return newCameraPosition(new CameraPosition.Builder().target(latLng).build());
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, double zoom) {
        return newCameraPosition(new CameraPosition.Builder().target(latLng).zoom(zoom).build());
    }
}
