// Stand-in for the MapLibre renderer: compiled in place of the SDK (org.maplibre.gl:android-sdk) so the
// app builds and runs on the JVM, where the SDK's native map library cannot load.
package org.maplibre.android.maps;

import android.graphics.PointF;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;

/**
 * Screen pixels to and from coordinates through Web Mercator around the camera's centre, with 512 px
 * tiles scaled by the screen density as in the SDK. Bearing and tilt are not applied.
 */
public class Projection {
    private final MapLibreMap map;
    private final MapView view;

    Projection(MapLibreMap map, MapView view) {
        this.map = map;
        this.view = view;
    }

    private double worldSize() {
        return 512 * Math.pow(2, map.getCameraPosition().zoom) * view.getResources().getDisplayMetrics().density;
    }

    private static double mercX(double lon) { return (lon + 180) / 360; }

    private static double mercY(double lat) {
        double r = Math.toRadians(lat);
        return (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2;
    }

    public PointF toScreenLocation(LatLng location) {
        LatLng c = map.getCameraPosition().target;
        double size = worldSize();
        return new PointF((float) (view.getWidth() / 2.0 + (mercX(location.getLongitude()) - mercX(c.getLongitude())) * size),
            (float) (view.getHeight() / 2.0 + (mercY(location.getLatitude()) - mercY(c.getLatitude())) * size));
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition cam = map.getCameraPosition();
        double size = worldSize();
        double x = mercX(cam.target.getLongitude()) + (point.x - view.getWidth() / 2.0) / size;
        double y = mercY(cam.target.getLatitude()) + (point.y - view.getHeight() / 2.0) / size;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }
}
