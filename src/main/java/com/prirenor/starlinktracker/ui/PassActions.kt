/*
 * Turns one TrainPass into two user actions: a calendar insert intent and a shared PNG card. The
 * helpers title, dayTime and details supply the wording for the calendar event, the share text and
 * the drawn card. Sharing first geocodes and draws on the IO dispatcher. It then writes the image
 * to the cache and hands a FileProvider URI to the system chooser.
 */
package com.prirenor.starlinktracker.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.location.Geocoder
import android.provider.CalendarContract
import androidx.core.content.FileProvider
import com.prirenor.starlinktracker.data.AppLang
import com.prirenor.starlinktracker.data.TrainPass
import com.prirenor.starlinktracker.data.tr
import java.io.File
import java.io.FileOutputStream
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Acciones sobre un pase: calendario, compartir pase y postal. */
object PassActions {

    /**
     * Stations show their own name; trains get a localized label plus the satellite count, e.g.
     * "Starlink train (20)".
     */
    fun title(p: TrainPass) =
        if (p.isStation) p.trainName
        else tr("Starlink train", "Tren Starlink") + " (${p.satCount})"

    /**
     * Both moments are moved to 12:00 of their day before subtracting, so only the day gap
     * remains; e.g. now 23:00 and a pass at 01:30 tomorrow become two noons one day apart, giving
     * 1 and "Tomorrow".
     */
    fun dayTime(ms: Long): String {
        val d = DateFormat.getTimeInstance(DateFormat.SHORT, AppLang.locale).format(Date(ms))
        val now = Calendar.getInstance()
        val day = Calendar.getInstance().apply { timeInMillis = ms; set(Calendar.HOUR_OF_DAY, 12) }
        // Días entre ambos mediodías; se redondea porque los minutos y los cambios de hora descuadran la resta
        val days = Math.round((day.timeInMillis - now.clone().let { (it as Calendar).apply { set(Calendar.HOUR_OF_DAY, 12) }.timeInMillis }) / 86_400_000.0).toInt()
        // Passes two or more days away, or already past (negative days), fall back to an
        // abbreviated weekday and date in the app locale.
        val txt = when {
            days == 0 -> tr("Today", "Hoy")
            days == 1 -> tr("Tomorrow", "Mañana")
            else -> SimpleDateFormat("EEE d MMM", AppLang.locale).format(Date(ms))
        }
        return "$txt · $d"
    }

    /**
     * Brightness and sky parts are skipped when null, and the visibility clause always comes last.
     */
    private fun details(p: TrainPass): String = buildString {
        append(tr("Look ", "Mira hacia el ")).append(p.from).append(" → ").append(p.to)
        append(" · ").append(tr("max height ", "altura máx. ")).append(p.maxElevation.toInt()).append("°")
        p.brightness?.let { append(" · ").append(it) }
        p.sky?.let { append(" · ").append(it.label) }
        append(if (p.visible) tr(" · Visible", " · Visible") else tr(" · Not visible (daylight or shadow)", " · No visible (de día o en la sombra)"))
    }

    /** Añadir al calendario con recordatorio ("sonará antes de que pase"). */
    fun addToCalendar(context: Context, p: TrainPass) {
        val intent = Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI).apply {
            // The event starts two minutes before the pass.
            putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, p.start - 2 * 60_000L)
            // End is kept at least one minute after start, then padded by two minutes; a pass
            // whose end equals its start gives a five-minute event from start−2 to start+3
            // minutes.
            putExtra(CalendarContract.EXTRA_EVENT_END_TIME, (p.end.coerceAtLeast(p.start + 60_000L)) + 2 * 60_000L)
            putExtra(CalendarContract.Events.TITLE, "🛰 " + title(p))
            putExtra(CalendarContract.Events.DESCRIPTION, details(p) + "\n\n" +
                tr("From Starlink Tracker by NightSkyDev", "De Starlink Tracker por NightSkyDev"))
            putExtra(CalendarContract.Events.HAS_ALARM, true)
        }
        try {
            context.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            // Sin app de calendario con intent INSERT: abrir selector genérico.
            context.startActivity(Intent.createChooser(intent, tr("Add to calendar", "Añadir al calendario")))
        }
    }

    /** Nombre del lugar más cercano (null si no hay datos). */
    @Suppress("DEPRECATION")
    private fun placeName(context: Context, lat: Double?, lon: Double?): String? {
        if (lat == null || lon == null || !Geocoder.isPresent()) return null
        return runCatching {
            // Only the first address is used, preferring locality, then subAdminArea, then
            // adminArea; any geocoder exception becomes null, so sharing goes on without a place.
            Geocoder(context, AppLang.locale).getFromLocation(lat, lon, 1)
                ?.firstOrNull()?.let { it.locality ?: it.subAdminArea ?: it.adminArea }
        }.getOrNull()
    }

    /** Renderiza la postal y la comparte por el menú del sistema. */
    suspend fun share(context: Context, p: TrainPass, lat: Double?, lon: Double?) {
        // Geocoding and bitmap work block, so they run on the IO dispatcher; the output is always
        // share/pass.png in the cache, overwritten on each share.
        val file = withContext(Dispatchers.IO) {
            val place = placeName(context, lat, lon)
            val bmp = renderCard(p, place)
            val dir = File(context.cacheDir, "share").apply { mkdirs() }
            val f = File(dir, "pass.png")
            FileOutputStream(f).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // Only the file is needed afterwards, so the bitmap is released right after
            // compression.
            bmp.recycle()
            f
        }
        // If no FileProvider with this authority covers the cache share folder, getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(context, "com.prirenor.starlinktracker.files", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, "🛰 ${title(p)} · ${dayTime(p.start)}\n${details(p)}")
            // Gives the receiving app temporary read access to the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(send, tr("Share pass", "Compartir pase")))
    }

    /** Postal 1080x1350 dibujada con Canvas. */
    private fun renderCard(p: TrainPass, place: String?): Bitmap {
        val w = 1080; val h = 1350
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        // Fondo cielo degradado
        val bg = Paint().apply {
            shader = LinearGradient(0f, 0f, 0f, h.toFloat(),
                0xFF050A18.toInt(), 0xFF14284A.toInt(), Shader.TileMode.CLAMP)
        }
        c.drawPaint(bg)
        // Estrellas
        val rnd = Random(p.start)
        // The generator is seeded with the pass start, so the same pass always draws the same 160
        // stars, kept in the top 62% of the card with random alpha and a radius of 0.6–3.2 px.
        val star = Paint(Paint.ANTI_ALIAS_FLAG)
        repeat(160) {
            star.color = (Color.argb(rnd.nextInt(60, 220), 255, 255, 255))
            c.drawCircle(rnd.nextFloat() * w, rnd.nextFloat() * h * 0.62f, rnd.nextFloat() * 2.6f + 0.6f, star)
        }

        // "Tren": satélites en fila cruzando el cielo de la postal
        val dot = if (p.visible) 0xFF4FC3F7.toInt() else 0xFF9AA8BF.toInt()
        val trail = Paint(Paint.ANTI_ALIAS_FLAG)
        val dP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = dot }
        // A station is one larger dot; a train is 14 dots evenly spaced along a diagonal.
        val n = if (p.isStation) 1 else 14
        for (i in 0 until n) {
            // t runs from 0 to 1; e.g. i=13 of 14 gives t=1, so x=940 and y=230, while a lone
            // station sits at t=0.5, at (540, 395).
            val t = if (n == 1) 0.5f else i / (n - 1f)
            val x = 140f + 800f * t
            val y = 560f - 330f * t
            // Masking with 0x66FFFFFF keeps the dot colour but sets its alpha to 0x66, fading
            // radially to fully transparent at 34 px.
            trail.shader = RadialGradient(x, y, 34f, (dot and 0x66FFFFFF), 0, Shader.TileMode.CLAMP)
            c.drawCircle(x, y, 34f, trail)
            c.drawCircle(x, y, if (p.isStation) 16f else 7f, dP)
        }

        // Panel de datos
        val bold = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        val pad = 60f
        val panel = RectF(pad, 680f, w - pad, h - 140f)
        val panelP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xCC0C1322.toInt() }
        c.drawRoundRect(panel, 48f, 48f, panelP)

        // Each call makes a fresh Paint, so size, colour and typeface never carry over from one
        // line to the next.
        fun text(s: String, x: Float, y: Float, size: Float, color: Int, tf: Typeface = Typeface.DEFAULT) {
            c.drawText(s, x, y, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                textSize = size; this.color = color; typeface = tf
            })
        }
        val x = pad + 50f
        text(title(p), x, 790f, 62f, 0xFFEAF1FB.toInt(), bold)
        text(dayTime(p.start) + (place?.let { " · $it" } ?: ""), x, 870f, 42f, dot, bold)
        text(tr("Look ", "Mira hacia el ") + p.from + " → " + p.to, x, 960f, 44f, 0xFFEAF1FB.toInt())
        // Duration is whole minutes by integer division, with a floor of 1, so a 90-second pass
        // reads "1 min".
        text(tr("Max height ", "Altura máx. ") + "${p.maxElevation.toInt()}°" +
            " · ${maxOf(1, ((p.end - p.start) / 60_000).toInt())} min", x, 1030f, 40f, 0xFF9AA8BF.toInt())
        // Drawn only when a brightness value or a sky label exists.
        val meta = listOfNotNull(p.brightness, p.sky?.label).joinToString(" · ")
        if (meta.isNotEmpty()) text(meta, x, 1095f, 40f, 0xFF9AA8BF.toInt())

        // Sello visible / no visible
        val sello = if (p.visible) "✓ " + tr("Visible", "Visible") else "✕ " + tr("Not visible", "No visible")
        val selloPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 38f; typeface = bold; color = 0xFFFFFFFF.toInt() }
        // The pill is the measured text width plus 28 px on each side, matching the text drawn at
        // x + 28.
        val sw = selloPaint.measureText(sello) + 56f
        val selloRect = RectF(x, 1130f, x + sw, 1196f)
        c.drawRoundRect(selloRect, 33f, 33f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (p.visible) 0xFF2E9E4F.toInt() else 0xFFD9443F.toInt()
        })
        c.drawText(sello, x + 28f, 1176f, selloPaint)

        // Pie de marca
        text("Starlink Tracker · NightSkyDev", pad, h - 70f, 36f, 0xFFEAF1FB.toInt(), bold)
        // Right alignment makes the x coordinate the text's right edge, mirroring the left
        // footer's margin.
        c.drawText("www.skyapps.example", w - pad, h - 70f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                textSize = 34f; color = 0xFF9AA8BF.toInt(); textAlign = Paint.Align.RIGHT
            })
        return bmp
    }
}
