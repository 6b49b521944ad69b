package com.prirenor.starlinktracker.data

/** Unit formatting. The app's measured values are in km and km/s. */
object Units {
    fun distance(km: Double, imperial: Boolean): Pair<String, String> = if (imperial)
        "%,.0f".format(km * 0.621371) to "mi" else "%,.0f".format(km) to "km"

    /**
     * 2236.936 is 3600 × 0.621371, converting km/s straight to mph.
     */
    fun speed(kmPerSec: Double, imperial: Boolean): Pair<String, String> = if (imperial)
        "%,.0f".format(kmPerSec * 2236.936) to "mph" else "%,.0f".format(kmPerSec * 3600) to "km/h"
}
