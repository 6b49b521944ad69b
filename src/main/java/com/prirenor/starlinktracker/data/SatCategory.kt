package com.prirenor.starlinktracker.data

/** Usage categories. A satellite can belong to several; [bit] is its bit in a
 *  membership mask. When a satellite is in more than one category, the first
 *  match in [PRIORITY] decides which one is shown. */
enum class SatCategory(val group: String, private val enLabel: String, private val esLabel: String,
                       val argb: Long, val bit: Int) {
    /**
     * Each entry owns a distinct bit, so a mask can combine any of them. A new entry needs the
     * next bit and a wider ALL.
     */
    STARLINK("starlink", "Starlink", "Starlink", 0xFF4FC3F7, 1 shl 0),
    WEATHER("weather", "Weather", "Clima", 0xFF9CCC65, 1 shl 1),
    MILITARY("military", "Military", "Militar", 0xFFEF5350, 1 shl 2),
    RECON("resource", "Recon", "Recon", 0xFFBA68C8, 1 shl 3),
    STATIONS("stations", "Stations", "Estaciones", 0xFFFFD54F, 1 shl 4),
    DEBRIS("visual", "Debris", "Escombros", 0xFF90A4AE, 1 shl 5);

    val label: String get() = tr(enLabel, esLabel)

    companion object {
        /** All groups on (mask). */
        const val ALL = 0b111111
        /** Highest first: when a satellite is in several groups, show this one. */
        private val PRIORITY: List<SatCategory> = listOf(STATIONS, MILITARY, RECON, WEATHER, STARLINK, DEBRIS)
        // PRIORITY order wins over declaration order: mask 0b101 (STARLINK and MILITARY) gives
        // MILITARY. Mask 0 gives null.
        fun primary(mask: Int): SatCategory? = PRIORITY.firstOrNull { (mask and it.bit) != 0 }
        // Keeps declaration order and may return several categories.
        fun fromMask(mask: Int): List<SatCategory> = entries.filter { (mask and it.bit) != 0 }
        /** Additional debris group names. */
        val DEBRIS_EXTRA = listOf("fengyun-1c-debris", "cosmos-2251-debris", "iridium-33-debris")
    }
}
