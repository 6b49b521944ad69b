package com.prirenor.starlinktracker.data

import kotlin.math.max

/**
 * Summary of the sky conditions, giving the UI a simple verdict alongside the raw numbers.
 */
data class SkyCondition(
    val cloudCover: Int,        // percent
    val lowCloud: Int,          // percent
    val rainChance: Int?,       // percent, null if unknown
    val visibilityKm: Double?,
) {
    /** A coarse bucket the UI can style and label. */
    enum class Rating { CLEAR, PARTLY, CLOUDY, RAIN, HAZY }

    val rating: Rating
        get() = when {
            (rainChance ?: 0) >= 50 -> Rating.RAIN
            // Low cloud alone can set the bucket: cloudCover 20 with lowCloud 30 gives PARTLY.
            max(cloudCover, lowCloud) >= 60 -> Rating.CLOUDY
            visibilityKm != null && visibilityKm < 5.0 -> Rating.HAZY
            max(cloudCover, lowCloud) >= 25 -> Rating.PARTLY
            else -> Rating.CLEAR
        }

    val label: String
        get() = when (rating) {
            Rating.CLEAR -> tr("Clear skies", "Cielo despejado")
            Rating.PARTLY -> tr("Partly cloudy", "Parcialmente nublado")
            Rating.CLOUDY -> tr("Cloudy · likely hidden", "Nublado · probablemente no se verá")
            Rating.RAIN -> tr("Rain likely", "Probable lluvia")
            Rating.HAZY -> tr("Hazy / fog", "Neblina / bruma")
        }

    /** True when the rating is clear or partly cloudy. */
    val looksClear: Boolean get() = rating == Rating.CLEAR || rating == Rating.PARTLY

    val detail: String
        get() = buildString {
            append(tr("$cloudCover% clouds", "$cloudCover% nubes"))
            // Rain is shown only when it is known and at least 20%.
            if (rainChance != null && rainChance >= 20) append(tr(" · $rainChance% rain", " · $rainChance% lluvia"))
        }
}
