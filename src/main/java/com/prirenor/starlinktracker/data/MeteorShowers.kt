package com.prirenor.starlinktracker.data

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.prirenor.starlinktracker.MainActivity
import com.prirenor.starlinktracker.R
import com.prirenor.starlinktracker.notify.TrainAlerts
import com.prirenor.starlinktracker.orbit.Astro
import com.prirenor.starlinktracker.orbit.Stars
import java.text.DateFormat
import java.util.Calendar
import java.util.Date

/**
 * The major annual meteor showers (peak dates, radiants and rates as the IMO lists them), their
 * next peak nights for an observer, and the peak-day notification.
 */
object MeteorShowers {
    private const val HOUR = 3_600_000L
    /** A peak stays the "next" one until noon after its night, so the night itself still shows it. */
    private const val GRACE_MS = 36 * HOUR

    val ALL = listOf(
        MeteorShower("qua", "Quadrantids", "Cuadrántidas", 1, 3, 230.0, 49.0, 80,
            "A sharp peak only a few hours long; best before dawn.",
            "Un pico corto de pocas horas; mejor antes del amanecer."),
        MeteorShower("lyr", "Lyrids", "Líridas", 4, 21, 271.0, 34.0, 18,
            "The oldest recorded shower, from comet Thatcher; now and then a bright fireball.",
            "La lluvia más antigua registrada, del cometa Thatcher; de vez en cuando un bólido brillante."),
        MeteorShower("eta", "Eta Aquariids", "Eta Acuáridas", 5, 5, 338.0, -1.0, 50,
            "Dust of Halley's Comet; best from the southern hemisphere, before dawn.",
            "Polvo del cometa Halley; mejor desde el hemisferio sur, antes del amanecer."),
        MeteorShower("sda", "Southern Delta Aquariids", "Delta Acuáridas del Sur", 7, 29, 340.0, -16.0, 25,
            "Faint, steady meteors that overlap the first Perseids.",
            "Meteoros débiles y constantes que coinciden con las primeras Perseidas."),
        MeteorShower("per", "Perseids", "Perseidas", 8, 12, 48.0, 58.0, 100,
            "Dust of comet Swift-Tuttle; fast and bright, many leave trails.",
            "Polvo del cometa Swift-Tuttle; rápidos y brillantes, muchos dejan estela."),
        MeteorShower("dra", "Draconids", "Dracónidas", 10, 8, 262.0, 54.0, 10,
            "Comet Giacobini-Zinner's dust; unlike most, best in the early evening.",
            "Polvo del cometa Giacobini-Zinner; a diferencia de casi todas, mejor al anochecer."),
        MeteorShower("ori", "Orionids", "Oriónidas", 10, 20, 95.0, 16.0, 20,
            "Halley's Comet again; very fast meteors, best after midnight.",
            "Otra vez el cometa Halley; meteoros muy rápidos, mejor después de medianoche."),
        MeteorShower("nta", "Northern Taurids", "Táuridas del Norte", 11, 11, 58.0, 22.0, 5,
            "Slow and few, but known for fireballs.",
            "Lentas y escasas, pero famosas por sus bólidos."),
        MeteorShower("leo", "Leonids", "Leónidas", 11, 16, 152.0, 22.0, 15,
            "Comet Tempel-Tuttle's dust; the fastest meteors, famous for past storms.",
            "Polvo del cometa Tempel-Tuttle; los meteoros más rápidos, famosos por sus tormentas pasadas."),
        MeteorShower("gem", "Geminids", "Gemínidas", 12, 13, 112.0, 33.0, 150,
            "The richest shower of the year, from asteroid 3200 Phaethon; good before midnight too.",
            "La lluvia más rica del año, del asteroide 3200 Faetón; buena también antes de medianoche."),
        MeteorShower("urs", "Ursids", "Úrsidas", 12, 21, 217.0, 76.0, 10,
            "Around the winter solstice; the radiant by the Little Dipper stays up all night in the north.",
            "Cerca del solsticio de invierno; el radiante junto a la Osa Menor no se pone en el norte."),
    )

    /** Local midnight that starts the peak evening's date, this year's until its grace ends, else next year's. */
    fun nextPeak(shower: MeteorShower, nowMs: Long): Long {
        val year = Calendar.getInstance().apply { timeInMillis = nowMs }.get(Calendar.YEAR)
        fun peakIn(y: Int) = Calendar.getInstance().apply {
            clear()
            set(y, shower.peakMonth - 1, shower.peakDay)
        }.timeInMillis
        val thisYear = peakIn(year)
        return if (nowMs < thisYear + GRACE_MS) thisYear else peakIn(year + 1)
    }

    /** Every shower's next peak night for this observer, soonest first; empty without a location. */
    fun upcoming(lat: Double?, lon: Double?): List<ShowerNight> {
        if (lat == null || lon == null) return emptyList()
        val now = System.currentTimeMillis()
        return ALL.map { night(it, nextPeak(it, now), lat, lon) }.sortedBy { it.peakNight }
    }

    /**
     * The peak night from 18:00 to 07:00 sampled every 15 min: the best time is the dark moment
     * (Sun below -12°) with the radiant highest, and the radiant and the Moon are read then.
     */
    private fun night(shower: MeteorShower, peak: Long, lat: Double, lon: Double): ShowerNight {
        var best: Long? = null
        var bestEl = -90.0
        var t = peak + 18 * HOUR
        while (t <= peak + 31 * HOUR) {
            if (Astro.position(Astro.Body.SUN, t, lat, lon).elDeg < -12.0) {
                val el = Stars.raDecToAzEl(shower.ra, shower.dec, t, lat, lon).second
                if (el > bestEl) { bestEl = el; best = t }
            }
            t += 15 * 60_000L
        }
        // A night that never gets dark (high-latitude summer) is read at local midnight.
        val at = best ?: (peak + 24 * HOUR)
        val (az, el) = Stars.raDecToAzEl(shower.ra, shower.dec, at, lat, lon)
        val moon = Astro.position(Astro.Body.MOON, at, lat, lon)
        return ShowerNight(shower, peak, best, el, az, moon.moonIllum ?: 0.0, moon.elDeg > 0)
    }

    /**
     * On a peak date's afternoon and evening, one notification per shower and year. The background
     * worker calls this every few hours, so the first run after noon posts it.
     */
    fun notifyIfPeak(context: Context, lat: Double, lon: Double) {
        if (!Settings(context).meteorAlerts || !TrainAlerts.canNotify(context)) return
        val now = System.currentTimeMillis()
        val prefs = context.getSharedPreferences("meteors", Context.MODE_PRIVATE)
        ALL.forEachIndexed { i, shower ->
            val peak = nextPeak(shower, now)
            if (now < peak + 12 * HOUR || now >= peak + 24 * HOUR) return@forEachIndexed
            val year = Calendar.getInstance().apply { timeInMillis = peak }.get(Calendar.YEAR)
            if (prefs.getInt(shower.id, 0) == year) return@forEachIndexed
            val n = night(shower, peak, lat, lon)
            val bt = n.bestTime
            val how = if (bt != null && n.radiantEl > 0) {
                val time = DateFormat.getTimeInstance(DateFormat.SHORT, AppLang.locale).format(Date(bt))
                tr("Best ~$time, look ${dir(n.radiantAz)} · maybe ~${n.expectedPerHour}/hour",
                    "Mejor ~$time, mira al ${dir(n.radiantAz)} · quizás ~${n.expectedPerHour}/hora")
            } else {
                tr("Radiant stays low from here - few meteors", "El radiante se queda bajo desde aquí: pocos meteoros")
            }
            val text = how + " · " + tr("Moon ", "Luna ") + (n.moonIllum * 100).toInt() + "%\n" + shower.note
            TrainAlerts.ensureChannel(context)
            // The tap opens Sky View on the radiant (the target id TrackerViewModel.skyTargets gives it).
            val open = PendingIntent.getActivity(
                context, 4500 + i,
                Intent(context, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("open_sky", "radiant:${shower.id}"),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val notif = NotificationCompat.Builder(context, TrainAlerts.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher_monochrome)
                .setContentTitle(tr("☄️ ${shower.name}: peak tonight", "☄️ ${shower.name}: pico esta noche"))
                .setContentText(how)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true).setContentIntent(open).build()
            try {
                NotificationManagerCompat.from(context).notify(4500 + i, notif)
            } catch (_: SecurityException) {
            }
            // Recorded even when posting was refused, like the storm alert, so it is not retried.
            prefs.edit().putInt(shower.id, year).apply()
        }
    }
}
