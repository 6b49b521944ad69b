package com.prirenor.starlinktracker.data

import android.content.Context
import java.util.Locale

/**
 * Typed accessor over the app's preferences, including the country
 * heuristic for the imperial default.
 */
class Settings(context: Context) {
    /**
     * The file name and every key string are persisted. Renaming either silently resets the
     * affected settings to their defaults.
     */
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /** Imperial units (mph / mi / ft). Defaults from the user's country. */
    var imperial: Boolean
        get() = prefs.getBoolean(KEY_IMPERIAL, Locale.getDefault().country in IMPERIAL_COUNTRIES)
        set(v) = prefs.edit().putBoolean(KEY_IMPERIAL, v).apply()

    /** App UI language; defaults to "es" on Spanish devices, otherwise "en". */
    var language: String
        get() = prefs.getString(KEY_LANGUAGE, null) ?: if (Locale.getDefault().language == "es") "es" else "en"
        set(v) = prefs.edit().putString(KEY_LANGUAGE, v).apply()

    /** Map uses the light layer. */
    var lightMap: Boolean
        get() = prefs.getBoolean(KEY_LIGHT_MAP, false)
        set(v) = prefs.edit().putBoolean(KEY_LIGHT_MAP, v).apply()

    /** Only show passes under clear skies. */
    var clearSkiesOnly: Boolean
        get() = prefs.getBoolean(KEY_CLEAR_ONLY, false)
        set(v) = prefs.edit().putBoolean(KEY_CLEAR_ONLY, v).apply()

    /** Follow the device's location instead of the last one chosen. */
    var followLocation: Boolean
        get() = prefs.getBoolean(KEY_FOLLOW_LOCATION, false)
        set(v) = prefs.edit().putBoolean(KEY_FOLLOW_LOCATION, v).apply()

    /** Alerts about launches. OFF by default. */
    var launchAlerts: Boolean
        get() = prefs.getBoolean(KEY_LAUNCH_ALERTS, false)
        set(v) = prefs.edit().putBoolean(KEY_LAUNCH_ALERTS, v).apply()

    /** Burn satellite/location/time into your sky photos. */
    var stampPhotos: Boolean
        get() = prefs.getBoolean(KEY_STAMP, true)
        set(v) = prefs.edit().putBoolean(KEY_STAMP, v).apply()

    /** Developer mode: surfaces internals in Settings. */
    var developerMode: Boolean
        get() = prefs.getBoolean(KEY_DEV, false)
        set(v) = prefs.edit().putBoolean(KEY_DEV, v).apply()

    /** Night Vision (dark night mode) for use at night. */
    var nightVision: Boolean
        get() = prefs.getBoolean(KEY_NIGHT_VISION, false)
        set(v) = prefs.edit().putBoolean(KEY_NIGHT_VISION, v).apply()

    /** Dark-sky (light-pollution) map layer. */
    var darkSkyLayer: Boolean
        get() = prefs.getBoolean("dark_sky_layer", false)
        set(v) = prefs.edit().putBoolean("dark_sky_layer", v).apply()

    /** Satellite-of-the-day notifications (opt-out). */
    var satOfDay: Boolean
        get() = prefs.getBoolean("sat_of_day", true)
        set(v) = prefs.edit().putBoolean("sat_of_day", v).apply()

    /** Epoch-ms when this device's offline map tiles were downloaded (0 = never). */
    var offlineMapAt: Long
        get() = prefs.getLong("offline_map_at", 0L)
        set(v) = prefs.edit().putLong("offline_map_at", v).apply()

    /** Manual sky direction correction in degrees (azimuth and elevation).
     * 0 = uncorrected. */
    var skyAzOffset: Float
        get() = prefs.getFloat("sky_az_offset", 0f)
        set(v) = prefs.edit().putFloat("sky_az_offset", v).apply()
    /**
     * Elevation correction in degrees, same convention as skyAzOffset. 0 means uncorrected.
     */
    var skyElOffset: Float
        get() = prefs.getFloat("sky_el_offset", 0f)
        set(v) = prefs.edit().putFloat("sky_el_offset", v).apply()

    /** Meteor shower notifications (opt-out). */
    var meteorAlerts: Boolean
        get() = prefs.getBoolean("meteor_alerts", true)
        set(v) = prefs.edit().putBoolean("meteor_alerts", v).apply()

    /** Voice guide: spoken pointing corrections. OFF by default. */
    var voiceGuide: Boolean
        get() = prefs.getBoolean("voice_guide", false)
        set(v) = prefs.edit().putBoolean("voice_guide", v).apply()

    /** Space-weather alerts. ON by default. */
    var spaceWeatherAlerts: Boolean
        get() = prefs.getBoolean("space_weather_alerts", true)
        set(v) = prefs.edit().putBoolean("space_weather_alerts", v).apply()

    /** Evening "tonight's sky" summary. ON by default. */
    var eveningSummary: Boolean
        get() = prefs.getBoolean("evening_summary", true)
        set(v) = prefs.edit().putBoolean("evening_summary", v).apply()

    /** Train pass alerts. OFF by default. */
    var trainAlerts: Boolean
        get() = prefs.getBoolean(KEY_TRAIN_ALERTS, false)
        set(v) = prefs.edit().putBoolean(KEY_TRAIN_ALERTS, v).apply()

    /** Last saved location (so it sticks across launches), or null if none. */
    val lastLocation: Pair<Double, Double>?
        get() = if (prefs.contains(KEY_LAT))
            /**
             * Only the latitude key is checked. saveLocation always writes both keys in one edit,
             * so a missing longitude falls back to bits 0, which is 0.0.
             */
            Double.fromBits(prefs.getLong(KEY_LAT, 0)) to Double.fromBits(prefs.getLong(KEY_LON, 0))
        else null

    /** Save the coordinates as raw double bits. */
    fun saveLocation(lat: Double, lon: Double) {
        // SharedPreferences has no double type. Storing raw bits as Long round-trips exactly,
        // whereas putFloat would lose precision. Both keys go in one apply so they are stored
        // together.
        prefs.edit().putLong(KEY_LAT, lat.toRawBits()).putLong(KEY_LON, lon.toRawBits()).apply()
    }

    /**
     * Changing a key value orphans stored data. Some keys are also written as inline literals in
     * their accessors, so keep them unique across both places.
     */
    companion object {
        private const val KEY_IMPERIAL = "imperial"
        private const val KEY_LANGUAGE = "language"
        private const val KEY_LIGHT_MAP = "light_map"
        private const val KEY_CLEAR_ONLY = "clear_skies_only"
        private const val KEY_FOLLOW_LOCATION = "follow_location"
        private const val KEY_LAUNCH_ALERTS = "launch_alerts"
        private const val KEY_STAMP = "stamp_photos"
        private const val KEY_DEV = "developer_mode"
        private const val KEY_NIGHT_VISION = "night_vision"
        private const val KEY_TRAIN_ALERTS = "train_alerts"
        private const val KEY_LAT = "last_lat"
        private const val KEY_LON = "last_lon"
        // Countries where the imperial system is the norm (US, Liberia, Myanmar,
        // and US territories). "GB" is treated as metric.
        private val IMPERIAL_COUNTRIES = setOf("US", "LR", "MM", "PR", "GU", "VI", "AS", "MP")
    }
}
