/*
 * Maps a satellite's catalogue number to an owner code and turns that code into an Owner with flag
 * emoji and display name. Codes live in a thread-safe in-memory map that is seeded from shared
 * preferences at construction and filled by network lookups. The cached path reads only that map,
 * while fetch also downloads the SATCAT CSV on the IO dispatcher, then writes the code to both the
 * map and the preferences. Both paths end in describe, which resolves the code through the static
 * table and picks English or Spanish from AppLang.
 */
package com.prirenor.starlinktracker.data

import android.content.Context
import android.content.SharedPreferences
import com.prirenor.starlinktracker.orbit.Tle
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolves a satellite's operator/owner (CelesTrak SATCAT `OWNER` field, e.g. "FR", "PRC",
 * "STCT") to a country flag emoji + a readable name.
 *
 * Cache-first: [cached] answers without network; [fetch] looks the code up on CelesTrak
 * and stores it in the cache and in shared preferences. Names starting with "STARLINK"
 * are always reported as "US".
 */
class Owners(context: Context) {

    /**
     * Persistent store of owner codes, keyed by the NORAD id written as a decimal string, so
     * lookups survive process restarts.
     */
    private val prefs = context.getSharedPreferences("owners", Context.MODE_PRIVATE)
    /**
     * In-memory copy of the same id-to-code pairs; a concurrent map because fetch writes from IO
     * threads while cached may read from the caller's thread.
     */
    private val cache = ConcurrentHashMap<Int, String>()

    init {
        // Loads every stored pair once, so cached can answer without touching preferences again.
        for ((k, v) in prefs.all) {
            // Skips any preference key that isn't a plain integer instead of failing construction.
            val id = k.toIntOrNull() ?: continue
            // Only String values are taken; entries of any other type are ignored.
            if (v is String) cache[id] = v
        }
    }

    /** Instant (no network) — a normalized [Owner] when it can be answered without fetching. */
    fun cached(noradId: Int, name: String): Owner? {
        // The name check runs before the cache, so a "STARLINK…" name reports US even when a
        // different code is cached for that id.
        if (name.startsWith("STARLINK", ignoreCase = true)) return describe("US")
        // Null when the id has never been resolved; the caller can then fall back to fetch.
        return cache[noradId]?.let(::describe)
    }

    /** Resolves from the CelesTrak SATCAT CSV and caches the result; null on any failure. */
    suspend fun fetch(noradId: Int): Owner? = withContext(Dispatchers.IO) {
        // A cache hit returns without any network call; unlike cached, this path takes no name, so
        // the STARLINK rule does not apply here.
        cache[noradId]?.let { return@withContext describe(it) }
        try {
            val conn = (URL("https://celestrak.org/satcat/records.php?CATNR=$noradId&FORMAT=CSV")
                .openConnection() as HttpURLConnection).apply {
                // Both timeouts are 15000 ms; a slow connect or read throws and ends in the catch
                // below.
                connectTimeout = 15000; readTimeout = 15000
                setRequestProperty("User-Agent", "StarlinkTracker/0.2.9 (+https://www.orbitdev.example)")
            }
            try {
                // Any status other than 200 yields null, and nothing is cached, so a later call
                // tries again.
                if (conn.responseCode != 200) return@withContext null
                val lines = conn.inputStream.bufferedReader().use { it.readText() }.trim().lines()
                // Fewer than two lines means there is no data row to read.
                if (lines.size < 2) return@withContext null
                // The column is located by header name rather than a fixed position, so a
                // reordered CSV still works.
                val header = Tle.splitCsvPublic(lines[0])
                val idx = header.indexOfFirst { it.trim() == "OWNER" }
                if (idx < 0) return@withContext null
                val row = Tle.splitCsvPublic(lines[1])
                // A short row or an empty OWNER field gives null and leaves the cache untouched.
                val code = row.getOrNull(idx)?.trim()?.takeIf { it.isNotEmpty() } ?: return@withContext null
                // The memory map is written first, so later calls see the code even before the
                // preference write below completes.
                cache[noradId] = code
                // apply() commits to disk asynchronously; the key format matches what the init
                // block parses back.
                prefs.edit().putString(noradId.toString(), code).apply()
                describe(code)
            } finally {
                // Runs on every exit from the inner block, including the early null returns.
                conn.disconnect()
            }
        } catch (ex: Throwable) {
            // Any exception, such as a timeout or I/O error, becomes null and nothing is stored.
            null
        }
    }

    /**
     * Describing needs no instance state, so describe is callable without an Owners object.
     */
    companion object {
        /** SATCAT owner codes → (ISO 3166-1 alpha-2 list, English name). An empty list shows
         *  the globe emoji; codes not listed display verbatim. */
        private val TABLE: Map<String, Pair<List<String>, String>> = mapOf(
            "US" to (listOf("US") to "United States"),
            "USBZ" to (listOf("US", "BR") to "United States / Brazil"),
            "CHBZ" to (listOf("CN", "BR") to "China / Brazil"),
            "CHTU" to (listOf("CN", "TR") to "China / Türkiye"),
            "CHLE" to (listOf("CL") to "Chile"),
            "CIS" to (listOf("RU") to "Russia / CIS"),
            "UK" to (listOf("GB") to "United Kingdom"),
            "FR" to (listOf("FR") to "France"),
            "FGER" to (listOf("FR", "DE") to "France / Germany"),
            "SGJP" to (listOf("SG", "JP") to "Singapore / Japan"),
            "FRIT" to (listOf("FR", "IT") to "France / Italy"),
            "GRSA" to (listOf("GR", "SA") to "Greece / Saudi Arabia"),
            "TMMC" to (listOf("TM", "MC") to "Turkmenistan / Monaco"),
            "STCT" to (listOf("SG", "TW") to "Singapore / Taiwan"),
            "PRES" to (listOf("CN", "EU") to "China / ESA"),
            "PRC" to (listOf("CN") to "China"),
            "IND" to (listOf("IN") to "India"),
            "JPN" to (listOf("JP") to "Japan"),
            "TURK" to (listOf("TR") to "Türkiye"),
            "IRAN" to (listOf("IR") to "Iran"),
            "ISRO" to (listOf("IN") to "India (ISRO)"),
            "ITSO" to (emptyList<String>() to "Intelsat"),
            "ESA" to (listOf("EU") to "European Space Agency"),
            "EUME" to (listOf("EU") to "EUMETSAT"),
            "EUTE" to (listOf("EU") to "Eutelsat"),
            "SKOR" to (listOf("KR") to "South Korea"),
            "NKOR" to (listOf("KP") to "North Korea"),
            "ROC" to (listOf("TW") to "Taiwan"),
            "GER" to (listOf("DE") to "Germany"),
            "CA" to (listOf("CA") to "Canada"),
            "AUS" to (listOf("AU") to "Australia"),
            "BRAZ" to (listOf("BR") to "Brazil"),
            "ARGN" to (listOf("AR") to "Argentina"),
            "MEX" to (listOf("MX") to "Mexico"),
            "COL" to (listOf("CO") to "Colombia"),
            "VENZ" to (listOf("VE") to "Venezuela"),
            "PRY" to (listOf("PY") to "Paraguay"),
            "URY" to (listOf("UY") to "Uruguay"),
            "BOL" to (listOf("BO") to "Bolivia"),
            "PERU" to (listOf("PE") to "Peru"),
            "ECU" to (listOf("EC") to "Ecuador"),
            "CRI" to (listOf("CR") to "Costa Rica"),
            "GUAT" to (listOf("GT") to "Guatemala"),
            "PAKI" to (listOf("PK") to "Pakistan"),
            "UAE" to (listOf("AE") to "United Arab Emirates"),
            "ISRA" to (listOf("IL") to "Israel"),
            "AC" to (listOf("HK") to "AsiaSat"),
            "BERM" to (listOf("BM") to "Bermuda"),
            "BWA" to (listOf("BW") to "Botswana"),
            "TUN" to (listOf("TN") to "Tunisia"),
            "NETH" to (listOf("NL") to "Netherlands"),
            "POR" to (listOf("PT") to "Portugal"),
            "HUN" to (listOf("HU") to "Hungary"),
            "NOR" to (listOf("NO") to "Norway"),
            "FIN" to (listOf("FI") to "Finland"),
            "POL" to (listOf("PL") to "Poland"),
            "INDO" to (listOf("ID") to "Indonesia"),
            "NZ" to (listOf("NZ") to "New Zealand"),
            "AB" to (emptyList<String>() to "Arabsat"),
            "NATO" to (emptyList<String>() to "NATO"),
            "ISS" to (emptyList<String>() to "International Space Station"),
            "TBD" to (emptyList<String>() to "To be determined"),
            "UNK" to (emptyList<String>() to "Unknown owner"),
            "SES" to (listOf("LU") to "SES (Luxembourg)"),
            "IM" to (emptyList<String>() to "Inmarsat"),
            "IRID" to (emptyList<String>() to "Iridium"),
            "ORB" to (emptyList<String>() to "ORBCOMM"),
            "GLOB" to (emptyList<String>() to "Globalstar"),
            "O3B" to (emptyList<String>() to "O3b Networks"),
            "NICO" to (emptyList<String>() to "New ICO"),
            "RASC" to (emptyList<String>() to "RascomStar-QAF"),
            "ABS" to (emptyList<String>() to "Asia Broadcast Satellite"),
            "SEAL" to (emptyList<String>() to "Sea Launch"),
            "ESRO" to (listOf("EU") to "European Space Research Org."),
            "MNG" to (listOf("MN") to "Mongolia"),
            "MDA" to (listOf("MD") to "Moldova"),
            "MNE" to (listOf("ME") to "Montenegro"),
            "MCO" to (listOf("MC") to "Monaco"),
            "LUXE" to (listOf("LU") to "Luxembourg"),
            "NPL" to (listOf("NP") to "Nepal"),
            "MMR" to (listOf("MM") to "Myanmar"),
            "LAOS" to (listOf("LA") to "Laos"),
            "SING" to (listOf("SG") to "Singapore"),
            "MA" to (listOf("MA") to "Morocco"),
            "MALA" to (listOf("MY") to "Malaysia"),
            "VTNM" to (listOf("VN") to "Vietnam"),
            "RP" to (listOf("PH") to "Philippines"),
            "BGD" to (listOf("BD") to "Bangladesh"),
            "LKA" to (listOf("LK") to "Sri Lanka"),
            "AZER" to (listOf("AZ") to "Azerbaijan"),
            "ARM" to (listOf("AM") to "Armenia"),
            "IRAQ" to (listOf("IQ") to "Iraq"),
            "QAT" to (listOf("QA") to "Qatar"),
            "BHR" to (listOf("BH") to "Bahrain"),
            "KAZ" to (listOf("KZ") to "Kazakhstan"),
            "UKR" to (listOf("UA") to "Ukraine"),
            "ROM" to (listOf("RO") to "Romania"),
            "BUL" to (listOf("BG") to "Bulgaria"),
            "GREC" to (listOf("GR") to "Greece"),
            "CZCH" to (listOf("CZ") to "Czech Republic"),
            "ASRA" to (listOf("AT") to "Austria"),
            "SWTZ" to (listOf("CH") to "Switzerland"),
            "HRV" to (listOf("HR") to "Croatia"),
            "SVN" to (listOf("SI") to "Slovenia"),
            "EST" to (listOf("EE") to "Estonia"),
            "SWED" to (listOf("SE") to "Sweden"),
            "IRL" to (listOf("IE") to "Ireland"),
            "SPN" to (listOf("ES") to "Spain"),
            "BEL" to (listOf("BE") to "Belgium"),
            "SAUD" to (listOf("SA") to "Saudi Arabia"),
            "EGYP" to (listOf("EG") to "Egypt"),
            "MUS" to (listOf("MU") to "Mauritius"),
            "BHUT" to (listOf("BT") to "Bhutan"),
            "VAT" to (listOf("VA") to "Vatican City"),
            "ETH" to (listOf("ET") to "Ethiopia"),
            "NIG" to (listOf("NG") to "Nigeria"),
            "KEN" to (listOf("KE") to "Kenya"),
            "SAFR" to (listOf("ZA") to "South Africa"),
            "SDN" to (listOf("SD") to "Sudan"),
            "SEN" to (listOf("SN") to "Senegal"),
            "DJI" to (listOf("DJ") to "Djibouti"),
            "RWA" to (listOf("RW") to "Rwanda"),
            "GHA" to (listOf("GH") to "Ghana"),
            "ALG" to (listOf("DZ") to "Algeria"),
            "BELA" to (listOf("BY") to "Belarus"),
            "THAI" to (listOf("TH") to "Thailand"),
            "DEN" to (listOf("DK") to "Denmark"),
            "IT" to (listOf("IT") to "Italy"),
            "ANG" to (listOf("AO") to "Angola"),
            "ZWE" to (listOf("ZW") to "Zimbabwe"),
            "SLB" to (listOf("SB") to "Solomon Islands"),
            "LTU" to (listOf("LT") to "Lithuania"),
        )

        /**
         * Builds the Owner for a code. For example, "FGER" gives the France flag followed by the
         * Germany flag and "France / Germany", while an unlisted "XYZ" gives the globe and the
         * name "XYZ".
         */
        fun describe(code: String): Owner {
            // A code missing from the table becomes an empty ISO list plus the code itself as its
            // name.
            val (isos, english) = TABLE[code] ?: (emptyList<String>() to code)
            // Several ISO codes produce several flags side by side with no separator.
            val flag = if (isos.isEmpty()) "🌐" else isos.joinToString("") { flagEmoji(it) }
            // The language is read from AppLang on every call, so a language switch applies to the
            // next describe without clearing any cache.
            return Owner(code, flag, if (AppLang.spanish) spanishName(code, isos, english) else english)
        }

        /** Spanish names for a few fixed codes; other country codes are localized from ISO
         *  via [AppLang.locale], and the English name stays as the fallback. */
        private fun spanishName(code: String, isos: List<String>, english: String): String = when {
            // These fixed codes are matched first, before the generic ISO branch could produce a
            // country-only name.
            code == "SES" -> "SES (Luxemburgo)"
            code == "TBD" -> "Por determinar"
            code == "UNK" -> "Dueño desconocido"
            code == "CIS" -> "Rusia / CEI"
            code == "ISRO" -> "India (ISRO)"
            code == "ESA" -> "Agencia Espacial Europea"
            code == "PRES" -> "China / ESA"
            code == "ISS" -> "Estación Espacial Internacional"
            // Names come from the JVM country names in AppLang.locale, for example "FR" gives that
            // locale's name for France and "SG","TW" are joined with " / ". Codes that include
            // "EU", and "AC", keep their English operator name instead, as do codes with no ISO
            // entry.
            isos.isNotEmpty() && !isos.contains("EU") && code != "AC" ->
                isos.joinToString(" / ") { Locale("", it).getDisplayCountry(AppLang.locale) }
            else -> english
        }

        /** Regional-indicator pair: "🇫🇷" etc., derived from the ISO 3166-1 alpha-2 code. */
        private fun flagEmoji(iso2: String): String {
            // Lower-case input is accepted; the ROOT locale keeps the case mapping independent of
            // the device language.
            val up = iso2.uppercase(Locale.ROOT)
            // Each letter is offset from 'A' into the regional-indicator range starting at
            // 0x1F1E6, so "FR" gives 0x1F1EB and 0x1F1F7, which display as one flag.
            return up
                .map { c -> String(Character.toChars(0x1F1E6 + (c - 'A'))) }
                .joinToString("")
        }
    }
}
