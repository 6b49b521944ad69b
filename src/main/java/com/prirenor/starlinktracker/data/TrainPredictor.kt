package com.prirenor.starlinktracker.data

import com.prirenor.starlinktracker.orbit.OrbitMath
import com.prirenor.starlinktracker.orbit.PassPredictor
import com.prirenor.starlinktracker.orbit.Sgp4
import com.prirenor.starlinktracker.orbit.Tle
import kotlin.math.min

/** Builds launch "trains" from the catalogue and predicts when each will pass over a site. */
object TrainPredictor {

    private const val SAMPLES_PER_TRAIN = 10
    private const val MERGE_GAP_MS = 3 * 60_000L   // merge passes of one train within 3 min
    private const val MIN_ELEVATION = 10.0
    private const val MIN_SATS = 5

    /** Group STARLINK TLEs by international launch id and keep only real trains. */
    fun findTrains(recent: List<Tle>): List<Train> =
        recent.asSequence()
            .filter { it.name.startsWith("STARLINK", ignoreCase = true) }
            .groupBy { launchId(it) }
            .filterKeys { it != null }
            .filterValues { it.size >= MIN_SATS }
            .map { (id, sats) ->
                val models = sats.map { Sgp4(it) }.filter { it.isSupported }
                // Unsupported models are dropped here, so a group can fall below MIN_SATS again
                // and is filtered after mapping.
                val alt = meanAltitude(models)
                // The id is non-null because null keys were filtered out. 400 km matches the
                // brightest magnitude band.
                Train(id!!, models, starlinkStandardMag(alt), isStation = false, fresh = alt < 400.0)
            }
            .filter { it.sats.size >= MIN_SATS }
            .sortedByDescending { it.launchId }
            .toList()

    /** Singleton stations tracked like trains: ISS and Tiangong. */
    fun stations(stationTles: List<Tle>): List<Train> = stationTles.mapNotNull { t ->
        val name = when (t.noradId) {
            25544 -> "ISS"
            48274 -> "CSS"
            else -> return@mapNotNull null
        }
        val sat = Sgp4(t)
        if (!sat.isSupported) return@mapNotNull null
        // Stations get a brighter standard magnitude than Starlinks.
        Train(name, listOf(sat), standardMag = if (name == "ISS") -1.3 else -0.6,
            isStation = true, fresh = false)
    }

    private fun meanAltitude(sats: List<Sgp4>): Double {
        val pv = DoubleArray(3); val r = DoubleArray(3); val geo = DoubleArray(3)
        // One instant and one GMST serve every sample, so altitudes are comparable.
        val t = System.currentTimeMillis(); val g = OrbitMath.gmst(t)
        val alts = buildList {
            for (s in sats.take(SAMPLES_PER_TRAIN)) {
                if (!s.propagate(t, pv, null)) continue
                OrbitMath.temeToEcef(pv, g, r); OrbitMath.ecefToGeodetic(r, geo); add(geo[2])
            }
        }
        // If no sample propagates, 550 km is used, which maps to magnitude 6.0.
        return if (alts.isEmpty()) 550.0 else alts.average()
    }

    /** Launch id: the first 8 characters of the international designator, or null if it is shorter. */
    private fun launchId(t: Tle): String? {
        val id = t.intlDesignator
        return if (id.length < 8) null else id.substring(0, 8)
    }

    /**
     * Predict passes of every train over (lat, lon) starting at [from] (epoch ms), covering
     * [hours]. Returns one entry per train per pass, sorted by start time.
     */
    fun predict(
        trains: List<Train>, lat: Double, lon: Double, from: Long, hours: Int = 24,
    ): List<TrainPass> {
        // The Long literal keeps the multiplication out of Int range.
        val to = from + hours * 3_600_000L
        val out = ArrayList<TrainPass>()

        for (train in trains) {
            // Evenly spread sample satellites across the train.
            val models = train.sats
            val count = min(SAMPLES_PER_TRAIN, models.size)
            // Integer division spreads the picks evenly and keeps each index below size, e.g. 23
            // sats with count 10 pick 0, 2, 4, 6, 9, 11, 13, 16, 18, 20.
            val samples = List(count) { models[it * models.size / count] }

            // Collect all passes from the sampled sats, then merge into windows.
            val all = samples.flatMap {
                PassPredictor.passes(it, lat, lon, from, to, MIN_ELEVATION, 20)
            }.sortedBy { it.start }

            // Merge overlapping/adjacent sample passes into one train pass per window.
            val window = mutableListOf<PassPredictor.Pass>()
            fun flush() {
                if (window.isEmpty()) return
                // Window times use the visible part of the passes when there is one, else the whole passes.
                val vis = window.filter { it.visible }
                // The window is non-empty here, so the whole-pass fallback always finds a pass.
                val first = vis.minByOrNull { it.visibleStart } ?: window.minByOrNull { it.start }!!
                val last = vis.maxByOrNull { it.visibleEnd } ?: window.maxByOrNull { it.end }!!
                // The brightest visible sample sets the magnitude, since a lower magnitude is
                // brighter.
                out.add(
                    TrainPass(
                        trainId = train.launchId,
                        trainName = train.name,
                        satCount = models.size,
                        start = if (vis.isNotEmpty()) first.visibleStart else first.start,
                        end = if (vis.isNotEmpty()) last.visibleEnd else last.end,
                        maxElevation = if (vis.isNotEmpty()) vis.maxOf { it.visibleMaxElevation }
                                          else window.maxOf { it.maxElevation },
                        startAzimuth = if (vis.isNotEmpty()) first.visibleStartAzimuth else first.startAzimuth,
                        endAzimuth = if (vis.isNotEmpty()) last.visibleEndAzimuth else last.endAzimuth,
                        visible = vis.isNotEmpty(),
                        magnitude = if (vis.isNotEmpty())
                            vis.minOf { PassPredictor.magnitude(train.standardMag, it.visibleRangeKm, it.visiblePhaseDeg) }
                        else null,
                        isStation = train.isStation,
                        fresh = train.fresh,
                    )
                )
                window.clear()
            }
            for (p in all) {
                // The gap is measured from the latest end in the window, not the last pass added,
                // so a long pass keeps later ones merged.
                if (window.isNotEmpty() && p.start > window.maxOf { it.end } + MERGE_GAP_MS) flush()
                window.add(p)
            }
            // The last window is never followed by a gap, so it must be flushed here.
            flush()
        }
        // Passes are grouped per train until now; this sorts them across trains.
        return out.sortedBy { it.start }
    }

    /** Standard magnitude of a Starlink by altitude; lower satellites appear brighter. */
    private fun starlinkStandardMag(altitudeKm: Double): Double = when {
        altitudeKm < 400 -> 4.5
        altitudeKm < 500 -> 5.3
        else -> 6.0
    }
}
