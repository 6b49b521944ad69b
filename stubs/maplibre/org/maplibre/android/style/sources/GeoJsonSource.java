// Stand-in for the MapLibre renderer: compiled in place of the SDK (org.maplibre.gl:android-sdk) so the
// app builds and runs on the JVM, where the SDK's native map library cannot load.
package org.maplibre.android.style.sources;

import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;

/** A source fed with GeoJSON; it keeps the last GeoJSON set, as text. */
public final class GeoJsonSource extends Source {
    private String geoJson;

    public GeoJsonSource(String id, String geoJson) {
        super(id);
        this.geoJson = geoJson;
    }

    public void setGeoJson(String json) {
        geoJson = json;
    }

    /**
     * Every feature of the GeoJSON last set (a FeatureCollection or a single Feature). The stand-in
     * does not evaluate {@code filter}; it is how what was set is read back.
     */
    public List<Feature> querySourceFeatures(Expression filter) {
        if (geoJson == null) return new ArrayList<>();
        String type = JsonParser.parseString(geoJson).getAsJsonObject().get("type").getAsString();
        if ("Feature".equals(type)) return Collections.singletonList(Feature.fromJson(geoJson));
        List<Feature> features = FeatureCollection.fromJson(geoJson).features();
        return features == null ? new ArrayList<>() : features;
    }
}
