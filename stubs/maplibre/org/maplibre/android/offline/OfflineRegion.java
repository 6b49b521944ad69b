// Stand-in for the MapLibre renderer: compiled in place of the SDK (org.maplibre.gl:android-sdk) so the
// app builds and runs on the JVM, where the SDK's native map library cannot load.
package org.maplibre.android.offline;

import org.maplibre.android.geometry.LatLngBounds;

/**
 * A saved region. Set active, it "downloads" its tile pyramid in four steps, each reported to its
 * observer on the main looper, the last one complete; nothing is fetched.
 */
public final class OfflineRegion {
    public static final int STATE_INACTIVE = 0;
    public static final int STATE_ACTIVE = 1;
    private static final int STEPS = 4;

    private final OfflineManager manager;
    private final OfflineRegionDefinition definition;
    private OfflineRegionObserver observer;
    private int state = STATE_INACTIVE;
    private long completed;

    OfflineRegion(OfflineManager manager, long id, OfflineRegionDefinition definition, byte[] metadata) {
        this.manager = manager;
        this.definition = definition;
    }

    public interface OfflineRegionObserver {
        void onStatusChanged(OfflineRegionStatus status);
        void onError(OfflineRegionError error);
        void mapboxTileCountLimitExceeded(long limit);
    }

    public interface OfflineRegionDeleteCallback {
        void onDelete();
        void onError(String error);
    }

    public void setObserver(OfflineRegionObserver observer) {
        this.observer = observer;
    }

    public void setDownloadState(int state) {
        this.state = state;
        if (state == STATE_ACTIVE) manager.main.post(this::step);
    }

    /** One step of the download; it stops once the region is set inactive. */
    private void step() {
        if (state != STATE_ACTIVE) return;
        long required = tileCount();
        completed = Math.min(required, completed + (required + STEPS - 1) / STEPS);
        if (observer != null) observer.onStatusChanged(new OfflineRegionStatus(state, completed, required));
        if (completed < required) manager.main.post(this::step);
    }

    /** The tiles covering the bounds at each zoom level of the definition. */
    private long tileCount() {
        LatLngBounds b = definition.getBounds();
        long count = 0;
        for (int z = (int) definition.getMinZoom(); z <= (int) definition.getMaxZoom(); z++) {
            int n = 1 << z;
            long xs = tile(b.longitudeEast, z, true) - tile(b.longitudeWest, z, true) + 1;
            long ys = tile(b.latitudeSouth, z, false) - tile(b.latitudeNorth, z, false) + 1;
            count += Math.min(xs, n) * Math.min(ys, n);
        }
        return count;
    }

    private static int tile(double degrees, int z, boolean lon) {
        double r = Math.toRadians(Math.max(-85.0511, Math.min(85.0511, degrees)));
        double f = lon ? (degrees + 180) / 360 : (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2;
        return (int) Math.max(0, Math.min((1 << z) - 1, Math.floor(f * (1 << z))));
    }

    /** Removes the region from the manager and reports it on the main looper. */
    public void delete(OfflineRegionDeleteCallback callback) {
        state = STATE_INACTIVE;
        manager.regions.remove(this);
        manager.main.post(callback::onDelete);
    }
}
