// Stand-in for the MapLibre renderer: compiled in place of the SDK (org.maplibre.gl:android-sdk) so the
// app builds and runs on the JVM, where the SDK's native map library cannot load.
package org.maplibre.android.maps;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdate;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.style.layers.CircleLayer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.android.style.sources.Source;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.Point;

/**
 * The map behind a {@link MapView}: its style, camera and click listeners. A style "loads" on the
 * next turn of the main looper, as the SDK's does once fetched; camera moves land at once.
 */
public final class MapLibreMap {
    private final MapView view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Projection projection;
    private final List<OnMapClickListener> clickListeners = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private Style style;

    MapLibreMap(MapView view) {
        this.view = view;
        projection = new Projection(this, view);
    }

    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    /** Replaces the style: the old one stops being loaded, the new one is handed over when loaded. */
    public void setStyle(String uri, Style.OnStyleLoaded callback) {
        if (style != null) style.fullyLoaded = false;
        Style next = new Style(uri);
        style = next;
        main.post(() -> {
            if (style != next) return;
            next.fullyLoaded = true;
            if (callback != null) callback.onStyleLoaded(next);
        });
    }

    /** The style once fully loaded, else null, as in the SDK. */
    public Style getStyle() {
        return style != null && style.fullyLoaded ? style : null;
    }

    public Projection getProjection() {
        return projection;
    }

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    public final void moveCamera(CameraUpdate update) {
        camera = update.getCameraPosition(this);
    }

    public final void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** Lands at once: nothing is drawn in between. */
    public final void animateCamera(CameraUpdate update, int durationMs) {
        moveCamera(update);
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        clickListeners.add(listener);
    }

    public void removeOnMapClickListener(OnMapClickListener listener) {
        clickListeners.remove(listener);
    }

    /** A tap on the view: listeners in order until one consumes it, as the SDK does. */
    void click(LatLng point) {
        for (OnMapClickListener l : new ArrayList<>(clickListeners)) {
            if (l.onMapClick(point)) return;
        }
    }

    /**
     * The point features of the named circle layers' GeoJSON sources that lie within a finger's
     * reach (24 px) of the point on screen, as if they had been drawn.
     */
    public List<Feature> queryRenderedFeatures(PointF coordinates, String... layerIds) {
        List<Feature> found = new ArrayList<>();
        if (style == null) return found;
        for (String id : layerIds) {
            if (!(style.getLayer(id) instanceof CircleLayer)) continue;
            Source source = style.getSource(((CircleLayer) style.getLayer(id)).getSourceId());
            if (!(source instanceof GeoJsonSource)) continue;
            for (Feature f : ((GeoJsonSource) source).querySourceFeatures(null)) {
                if (!(f.geometry() instanceof Point)) continue;
                Point p = (Point) f.geometry();
                PointF at = projection.toScreenLocation(new LatLng(p.latitude(), p.longitude()));
                if (Math.hypot(at.x - coordinates.x, at.y - coordinates.y) <= 24) found.add(f);
            }
        }
        return found;
    }

    /** A blank bitmap the size of the view, on the main looper. */
    public void snapshot(SnapshotReadyCallback callback) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
            Bitmap.Config.ARGB_8888);
        main.post(() -> callback.onSnapshotReady(bitmap));
    }
}
