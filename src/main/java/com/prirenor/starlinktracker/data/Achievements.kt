/*
 * Turns the sighting log, the favourite count and the best quiz score into a fixed list of badges,
 * rebuilt from scratch on each call. compute derives counters from name matches, local clock
 * hours, distinct nights and the largest distance between any two geotagged sightings. It then
 * pairs each counter with a goal, and Achievement.unlocked compares the two. Nothing is stored, so
 * the result depends only on the inputs and the device time zone.
 */
package com.prirenor.starlinktracker.data

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Badge ladder computed from sightings + a few counters. Cheap and fully local.
 */
object Achievements {
    /**
     * A thin wrapper over count; a sighting that matches several predicates counts toward each of
     * those badges.
     */
    private fun countMatching(
        sightings: List<Sighting>,
        predicate: (Sighting) -> Boolean,
    ): Int {
        return sightings.count(predicate)
    }

    fun compute(sightings: List<Sighting>, favorites: Int, quizBest: Int = 0): List<Achievement> {
        // Full names match ignoring case, but the three-letter form is matched case-sensitively.
        val iss = countMatching(sightings) {
            it.name.contains("International Space Station", true) ||
                it.name.contains("Estación Espacial Internacional", true) ||
                it.name.contains("ISS")
        }
        val tiangong = countMatching(sightings) { it.name.contains("Tiangong", true) }
        val starlink = countMatching(sightings) { it.name.contains("Starlink", true) }
        val photos = countMatching(sightings) { it.photoUri != null }
        // Uses the device's default time zone, so a change of zone can shift which hour badge a
        // past sighting earns.
        fun hourOf(t: Sighting): Int = java.util.Calendar.getInstance()
            .apply { timeInMillis = t.time }
            .get(java.util.Calendar.HOUR_OF_DAY)
        val night = countMatching(sightings) { hourOf(it) in 0..3 }   // midnight–4 a.m.
        val early = countMatching(sightings) { hourOf(it) in 4..6 }   // 4–7 a.m.
        // Distinct nights with a sighting (shifted 12 h so one night spans midnight).
        val nights = sightings.map {
            // Shifting back 12 h gives each night a single date: 23:00 on day N and 02:00 on day
            // N+1 both become day N and count once. The year × 1000 plus day-of-year key is unique
            // because day of year never exceeds 366.
            val c = java.util.Calendar.getInstance().apply { timeInMillis = it.time - 12 * 3600_000L }
            c.get(java.util.Calendar.YEAR) * 1000 + c.get(java.util.Calendar.DAY_OF_YEAR)
        }.toSet().size
        // Travel: any two sightings ≥ 50 km apart.
        var maxKm = 0.0
        // Only sightings with both coordinates count here. Every pair is compared, so work grows
        // with the square of their number; with fewer than two, the distance stays 0.
        val geo = sightings.filter { it.lat != null && it.lon != null }
        for (i in 0 until geo.size) for (j in i + 1 until geo.size) {
            maxKm = max(maxKm, km(geo[i].lat!!, geo[i].lon!!, geo[j].lat!!, geo[j].lon!!))
        }

        // Progress is passed uncapped and can exceed the goal. The traveler badge reduces the
        // distance to 1 or 0 against its 50 km threshold.
        return listOf(
            Achievement("first", "👀", tr("First look", "Primera mirada"),
                tr("Log your first sighting", "Registra tu primer avistamiento"), sightings.size, 1),
            Achievement("train", "🚂", tr("Train spotter", "Cazatrenes"),
                tr("See a Starlink train", "Ve un tren Starlink"), starlink, 1),
            Achievement("train10", "🛤️", tr("Conductor", "Conductor"),
                tr("See 10 Starlink trains", "Ve 10 trenes Starlink"), starlink, 10),
            Achievement("iss", "🛰️", tr("Hello, ISS!", "¡Hola, EEI!"),
                tr("See the International Space Station", "Ve la Estación Espacial Internacional"), iss, 1),
            Achievement("iss5", "🧑‍🚀", tr("Station regular", "Fan de la estación"),
                tr("See the ISS 5 times", "Ve la EEI 5 veces"), iss, 5),
            Achievement("tiangong", "🏯", tr("Heavenly Palace", "Palacio Celestial"),
                tr("See China's Tiangong station", "Ve la estación china Tiangong"), tiangong, 1),
            Achievement("photo", "📸", tr("Paparazzi", "Paparazzi"),
                tr("Photograph a target in Sky view", "Fotografía un objetivo en la Vista del cielo"), photos, 1),
            Achievement("photo10", "🖼️", tr("Gallery", "Galería"),
                tr("10 sighting photos", "10 fotos de avistamientos"), photos, 10),
            Achievement("owl", "🦉", tr("Night owl", "Búho nocturno"),
                tr("A sighting between midnight and 4 AM", "Un avistamiento entre la medianoche y las 4 AM"), night, 1),
            Achievement("early", "🌅", tr("Early bird", "Madrugador"),
                tr("A sighting between 4 and 7 AM", "Un avistamiento entre las 4 y las 7 AM"), early, 1),
            Achievement("nights7", "🌙", tr("Sky regular", "Habitual del cielo"),
                tr("Sightings on 7 different nights", "Avistamientos en 7 noches diferentes"), nights, 7),
            Achievement("traveler", "🧭", tr("Traveler", "Viajero"),
                tr("Sightings from places 50 km apart", "Avistamientos desde sitios a 50 km de distancia"), if (maxKm >= 50) 1 else 0, 1),
            Achievement("fav5", "⭐", tr("Collector", "Coleccionista"),
                tr("Star 5 favorite satellites", "Marca 5 satélites favoritos"), favorites, 5),
            Achievement("quiz", "🧠", tr("Quiz master", "Genio del quiz"),
                tr("Score 8/10 in the satellite quiz", "Saca 8/10 en el quiz de satélites"), quizBest, 8),
            Achievement("fifty", "🏆", tr("Legend", "Leyenda"),
                tr("50 sightings", "50 avistamientos"), sightings.size, 50),
        )
    }

    /** Haversine distance in km between two lat/lon points. */
    private fun km(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        // Mean Earth radius in km. Example: points one degree of latitude apart give a ≈ 7.6e-5
        // and about 111.2 km.
        val r = 6371.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2).let { it * it } +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLon / 2).let { it * it }
        return 2 * r * asin(sqrt(a))
    }
}
