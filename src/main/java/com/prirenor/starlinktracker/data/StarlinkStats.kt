/*
 * Derives orbit statistics from element sets and tallies catalog counts from a cached CSV.
 * orbitStats uses perigeeApogee to bucket matching objects by mean altitude and inclination, and
 * to pick low objects as reentry candidates. satcat downloads the CSV when the cache is older than
 * 24 hours or force is set, writing to a temporary file before replacing the cache, then passes
 * the file to parse for totals and per-year counts.
 */
package com.prirenor.starlinktracker.data

import android.content.Context
import com.prirenor.starlinktracker.orbit.Sgp4
import com.prirenor.starlinktracker.orbit.Tle
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.PI
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object StarlinkStats {

    /**
     * Earth's gravitational parameter and equatorial radius; both are in km, so perigeeApogee
     * returns altitudes in km above that radius.
     */
    private const val MU = 398600.4418   // km³/s²
    private const val RE = 6378.137      // km

    fun perigeeApogee(t: Tle): Pair<Double, Double> {
        // Turns rev/day into rad/s, then Kepler's third law gives a = cbrt(MU/n²); 15.05 rev/day
        // gives a ≈ 6923 km, so about 545 km altitude for a circular orbit.
        val n = t.meanMotionRevPerDay * 2 * PI / 86400.0
        val a = (MU / (n * n)).pow(1.0 / 3.0)
        val perigee = a * (1 - t.eccentricity) - RE
        val apogee = a * (1 + t.eccentricity) - RE
        return perigee to apogee
    }

    /**
     * Análisis orbital de los elementos Starlink con TLE:
     *  - distribución por shell (altitud media = (perigeo+apogeo)/2);
     *  - recientes con TLE;
     *  - distribución por inclinación orbital;
     *  - candidatas a reentrada entre todos los objetos recibidos: perigeo < 300 km y apogeo < 600 km
     *    (órbita ya bastante decaída).
     */
    fun orbitStats(all: List<Pair<Sgp4, Int>>, recentIds: Set<Int>): OrbitStats {
        // Both the category bit and the case-insensitive name prefix must match.
        val objs = all.filter { (s, f) ->
            (f and SatCategory.STARLINK.bit) != 0 && s.tle.name.startsWith("STARLINK", true)
        }
        val recent = objs.count { it.first.tle.noradId in recentIds }

        // --- shells + inclinación ---
        val shellCounts = IntArray(5)
        val inclMap = linkedMapOf<String, Int>("~43°" to 0, "~53°" to 0, "~70°" to 0, "~97° " + tr("(polar)", "(polar)") to 0, tr("Other", "Otra") to 0)
        for (pair in objs) {
            val s = pair.first
            val (pk, ap) = perigeeApogee(s.tle)
            val km = (pk + ap) / 2
            val bucket = when {
                // A mean altitude of 545 km falls in bucket 2 (500–560 km); values below the bound
                // go to the lower bucket.
                km < 400 -> 0; km < 500 -> 1; km < 560 -> 2; km < 600 -> 3; else -> 4
            }
            shellCounts[bucket]++
            val i = s.tle.inclinationDeg
            val key = when {
                // Ranges are inclusive and leave gaps, so 47° or 60° is counted as Other.
                i in 40.0..46.0 -> "~43°"
                i in 50.0..56.0 -> "~53°"
                i in 66.0..74.0 -> "~70°"
                i in 94.0..100.0 -> inclMap.keys.elementAt(3)
                else -> inclMap.keys.last()
            }
            inclMap[key] = inclMap.getValue(key) + 1
        }
        val shells = listOf(
            tr("Below 400 km", "Bajo 400 km") to shellCounts[0],
            "400–500 km" to shellCounts[1],
            "500–560 km" to shellCounts[2],
            "560–600 km" to shellCounts[3],
            tr("Above 600 km", "Sobre 600 km") to shellCounts[4],
        )

        // --- candidatas a reentrada (órbita muy decaída) ---
        val reentry = all.asSequence()
            .filterNot { (s, _) -> s.tle.noradId in recentIds }
            .mapNotNull { (s, f) ->
                val (pk, ap) = perigeeApogee(s.tle)
                // Works over every received object, not only the filtered ones, skips recent IDs,
                // and keeps the 60 lowest perigees.
                if (pk < 300.0 && ap < 600.0) ReentryCandidate(
                    s.tle.noradId, s.tle.name, pk, ap,
                    SatCategory.primary(f)
                ) else null
            }
            .sortedBy { it.perigeeKm }
            .take(60)
            .toList()

        return OrbitStats(
            inOrbit = objs.size,
            raising = recent,
            shells = shells,
            planes = inclMap.toList(),
            reentry = reentry,
        )
    }

    // --- SATCAT de CelesTrak ------------------------
    private const val SATCAT_MAX_AGE = 86_400_000L   // 24 h

    /** Totales de Starlink desde el SATCAT de CelesTrak. */
    suspend fun satcat(context: Context, force: Boolean = false): SatcatSummary? = withContext(Dispatchers.IO) {
        val file = File(context.filesDir, "starlink_satcat.csv")
        val fresh = file.exists() && System.currentTimeMillis() - file.lastModified() < SATCAT_MAX_AGE
        // runCatching swallows network or I/O errors, so the existing cached file, if any, is
        // still used.
        if (!fresh || force) runCatching {
            val conn = (URL("https://celestrak.org/satcat/records.php?NAME=STARLINK&FORMAT=CSV")
                .openConnection() as HttpURLConnection)
            conn.connectTimeout = 15_000; conn.readTimeout = 60_000
            conn.setRequestProperty("User-Agent", "StarlinkTracker/Android (apps.example)")
            try {
                if (conn.responseCode == 200) {
                    val tmp = File(context.filesDir, "starlink_satcat.tmp")
                    conn.inputStream.use { ins -> tmp.outputStream().use { ins.copyTo(it) } }
                    // Only a body over 1000 bytes replaces the cache; a shorter reply is dropped
                    // and the old file stays.
                    if (tmp.length() > 1000) tmp.renameTo(file) else tmp.delete()
                }
            } finally {
                conn.disconnect()
            }
        }
        // Null only when no copy was ever saved; a parse failure also yields null.
        if (!file.exists()) return@withContext null
        runCatching { parse(file) }.getOrNull()
    }

    private fun parse(file: File): SatcatSummary {
        // The whole file is read into memory; an empty file makes first() throw, which satcat
        // turns into null.
        val lines = file.useLines { it.toList() }
        val header = Tle.splitCsvPublic(lines.first()).map { it.trim().uppercase() }
        // A missing header gives -1, and indexing with it throws, so parse fails as a whole.
        fun col(n: String) = header.indexOf(n)
        val iName = col("OBJECT_NAME"); val iType = col("OBJECT_TYPE")
        val iLaunch = col("LAUNCH_DATE"); val iDecay = col("DECAY_DATE")
        val fmt = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
            .apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }
        // Launches and decays on or after this instant, 30 days back, count as recent.
        val cutoff = System.currentTimeMillis() - 30L * 86_400_000L
        var total = 0; var reentered = 0; var launched30 = 0; var decayed30 = 0
        val byYear = sortedMapOf<Int, Pair<Int, Int>>()   // año → (lanzados, reentrados)

        for (line in lines.drop(1)) {
            if (line.isBlank()) continue
            val c = Tle.splitCsvPublic(line)
            if (c.size <= maxOf(iName, iType, iLaunch, iDecay)) continue
            // Name matching ignores case, but the type must be exactly PAY.
            if (!c[iName].startsWith("STARLINK", true) || c[iType] != "PAY") continue
            total++
            val y = c[iLaunch].take(4).toIntOrNull()
            val decayed = c[iDecay].isNotBlank(); if (decayed) reentered++
            runCatching { if (fmt.parse(c[iLaunch])!!.time >= cutoff) launched30++ }
            runCatching { if (decayed && fmt.parse(c[iDecay].take(10))!!.time >= cutoff) decayed30++ }
            if (y != null) {
                val (l, r) = byYear[y] ?: (0 to 0)
                byYear[y] = (l + 1) to r
            }
            // A decayed object is counted twice: launched 2020 and decayed 2024 adds to 2020's
            // first value and to 2024's second.
            c[iDecay].take(4).toIntOrNull()?.let { dy ->
                val (l, r) = byYear[dy] ?: (0 to 0)
                byYear[dy] = l to (r + 1)
            }
        }
        return SatcatSummary(total, reentered, decayed30, launched30, byYear, file.lastModified())
    }
}
