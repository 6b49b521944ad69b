/*
 * Builds and updates the map's layers on a MapLibre style: a ground-track line, category-colored
 * satellite dots, a selection marker and a user-position marker, plus an optional city-lights
 * raster and dark-sky spot markers. install must run once on a freshly loaded style before the
 * other calls, because it creates the GeoJSON sources that update and setUser later replace
 * wholesale. Every mutating call except install first checks that the style is fully loaded and
 * silently does nothing otherwise. Draw order depends on the order in which layers are added and
 * on the anchor layers that setDarkSky inserts below.
 */
package com.prirenor.starlinktracker.ui

import com.prirenor.starlinktracker.data.DarkSkySpots
import com.prirenor.starlinktracker.data.SatCategory
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.RasterLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.android.style.sources.RasterSource
import org.maplibre.android.style.sources.TileSet

/**
 * MapLibre helpers: OpenFreeMap basemap with the satellite dot layer,
 * ground track, selection highlight, and a "me" marker.
 */
object MapLayers {
    /**
     * Empty GeoJSON collection so that every source exists, and renders nothing, before the first
     * data arrives.
     */
    private const val EMPTY = """{"type":"FeatureCollection","features":[]}"""
    private const val SATS_SRC = "sats-src"; const val SATS_LAYER = "sats-layer"
    private const val TRACK_SRC = "track-src"; private const val TRACK_LAYER = "track-layer"
    private const val SEL_SRC = "sel-src"; private const val SEL_LAYER = "sel-layer"
    private const val SEL_HALO = "sel-halo"
    private const val ME_SRC = "me-src"; private const val ME_LAYER = "me-layer"; private const val ME_HALO = "me-halo"
    private const val DARK_SRC = "darksky-src"; private const val DARK_LAYER = "darksky-layer"
    private const val SPOTS_SRC = "spots-src"; const val SPOTS_LAYER = "spots-layer"; private const val SPOTS_HALO = "spots-halo"
    const val STYLE_URL = "https://tiles.openfreemap.org/styles/dark"
    const val STYLE_URL_LIGHT = "https://tiles.openfreemap.org/styles/positron"

    /** Light basemap when [light] is set, dark one otherwise. */
    fun styleUrl(light: Boolean): String = if (light) STYLE_URL_LIGHT else STYLE_URL

    /**
     * Layers draw in the order added, so the track sits lowest, then the dots, then the selection,
     * with the user marker on top; each halo is added before its solid circle so it renders
     * beneath it.
     */
    fun install(style: Style) {
        style.addSource(GeoJsonSource(TRACK_SRC, EMPTY))
        style.addLayer(LineLayer(TRACK_LAYER, TRACK_SRC).withProperties(
            PropertyFactory.lineColor("#FFB74D"), PropertyFactory.lineWidth(2.2f),
            PropertyFactory.lineOpacity(0.85f), PropertyFactory.lineCap("round")))

        // Satellite dots, colored and sorted by category code `c`.
        style.addSource(GeoJsonSource(SATS_SRC, EMPTY))
        // Radius interpolates linearly by zoom between stops, e.g. a Starlink dot at zoom 4.5 gets
        // 2.6 + (4 − 2.6) × 0.5 = 3.3. Color matches `c` against each category ordinal and falls
        // back to the Starlink color when nothing matches; the sort key puts higher-ordinal
        // categories above lower ones.
        style.addLayer(CircleLayer(SATS_LAYER, SATS_SRC).withProperties(
            PropertyFactory.circleRadius(Expression.interpolate(Expression.linear(), Expression.zoom(),
                Expression.stop(0, bySize(1.8f, 3f)), Expression.stop(3, bySize(2.6f, 3.8f)),
                Expression.stop(6, bySize(4f, 5.2f)), Expression.stop(10, bySize(6f, 7.5f)))),
            PropertyFactory.circleColor(Expression.match(Expression.get("c"),
                Expression.color(SatCategory.STARLINK.argb.toInt()),
                *SatCategory.entries.map { Expression.stop(it.ordinal, Expression.color(it.argb.toInt())) }.toTypedArray())),
            PropertyFactory.circleSortKey(Expression.get("c")),
            PropertyFactory.circleOpacity(0.92f), PropertyFactory.circleStrokeColor("#0A1A2F"),
            PropertyFactory.circleStrokeWidth(0.6f)))

        style.addSource(GeoJsonSource(SEL_SRC, EMPTY))
        style.addLayer(CircleLayer(SEL_HALO, SEL_SRC).withProperties(
            PropertyFactory.circleRadius(18f), PropertyFactory.circleColor("#FFB74D"), PropertyFactory.circleOpacity(0.25f)))
        style.addLayer(CircleLayer(SEL_LAYER, SEL_SRC).withProperties(
            PropertyFactory.circleRadius(7f), PropertyFactory.circleColor("#FFB74D"),
            PropertyFactory.circleStrokeColor("#FFFFFF"), PropertyFactory.circleStrokeWidth(2f)))

        style.addSource(GeoJsonSource(ME_SRC, EMPTY))
        style.addLayer(CircleLayer(ME_HALO, ME_SRC).withProperties(
            PropertyFactory.circleRadius(16f), PropertyFactory.circleColor("#66BB6A"), PropertyFactory.circleOpacity(0.25f)))
        style.addLayer(CircleLayer(ME_LAYER, ME_SRC).withProperties(
            PropertyFactory.circleRadius(7f), PropertyFactory.circleColor("#66BB6A"),
            PropertyFactory.circleStrokeColor("#FFFFFF"), PropertyFactory.circleStrokeWidth(2.5f)))
    }

    /** Circle radius keyed by category: starlink gets [swarm], every other category gets [notable]. */
    private fun bySize(swarm: Float, notable: Float) = Expression.match(Expression.get("c"),
        Expression.literal(notable), Expression.stop(SatCategory.STARLINK.ordinal, swarm))

    /** Toggle the NASA "Black Marble" city-lights overlay + dark-sky spot markers. */
    fun setDarkSky(style: Style, on: Boolean) {
        // Only DARK_LAYER's presence decides the toggle, so the spot layers are assumed to come
        // and go with it.
        if (!style.isFullyLoaded) return
        val present = style.getLayer(DARK_LAYER) != null
        if (on && !present) {
            val tiles = TileSet("2.2.0",
                "https://gibs.earthdata.nasa.gov/wmts/epsg3857/best/VIIRS_Black_Marble/default/2016-01-01/GoogleMapsCompatible_Level8/{z}/{y}/{x}.png")
            tiles.maxZoom = 8f
            // Sources are never removed when toggling off, so re-enabling reuses an existing
            // source instead of adding a duplicate id.
            if (style.getSource(DARK_SRC) == null) style.addSource(RasterSource(DARK_SRC, tiles, 256))
            // Inserting below the track, the lowest layer from install, keeps the raster beneath
            // all satellite graphics.
            style.addLayerBelow(RasterLayer(DARK_LAYER, DARK_SRC).withProperties(PropertyFactory.rasterOpacity(0.85f)), TRACK_LAYER)

            if (style.getSource(SPOTS_SRC) == null) style.addSource(GeoJsonSource(SPOTS_SRC, DarkSkySpots.geoJson()))
            // The halo goes in below the dots first; SPOTS_LAYER is then inserted below the dots
            // too, which lands it between the halo and the dots.
            style.addLayerBelow(CircleLayer(SPOTS_HALO, SPOTS_SRC).withProperties(
                PropertyFactory.circleRadius(14f), PropertyFactory.circleColor("#FFD54F"),
                PropertyFactory.circleOpacity(0.22f)), SATS_LAYER)
            style.addLayerBelow(CircleLayer(SPOTS_LAYER, SPOTS_SRC).withProperties(
                PropertyFactory.circleRadius(6f), PropertyFactory.circleColor("#FFD54F"),
                PropertyFactory.circleStrokeColor("#1A1300"), PropertyFactory.circleStrokeWidth(2f)), SATS_LAYER)
        } else if (!on && present) {
            // Only layers are removed; both sources stay in the style for the next toggle.
            style.removeLayer(DARK_LAYER); style.removeLayer(SPOTS_LAYER); style.removeLayer(SPOTS_HALO)
        }
    }

    /**
     * Each source gets its full replacement collection; a source missing because install never ran
     * is skipped without error.
     */
    fun update(style: Style, data: MapData) {
        if (!style.isFullyLoaded) return
        (style.getSourceAs<GeoJsonSource>(SATS_SRC))?.setGeoJson(data.satsJson)
        (style.getSourceAs<GeoJsonSource>(TRACK_SRC))?.setGeoJson(data.trackJson)
        (style.getSourceAs<GeoJsonSource>(SEL_SRC))?.setGeoJson(data.selectedJson)
    }

    /**
     * GeoJSON positions are longitude first, hence [$lon,$lat]; replacing the whole collection
     * keeps exactly one marker.
     */
    fun setUser(style: Style, lat: Double, lon: Double) {
        if (!style.isFullyLoaded) return
        (style.getSourceAs<GeoJsonSource>(ME_SRC))?.setGeoJson(
            """{"type":"FeatureCollection","features":[{"type":"Feature","properties":{},"geometry":{"type":"Point","coordinates":[$lon,$lat]}}]}""")
    }
}
