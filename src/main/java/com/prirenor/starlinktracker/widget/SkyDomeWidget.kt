/*
 * Draws the sky-dome widget. render keeps the saved pass only while it has not ended, sets the tap
 * intent, draws the dome bitmap and fills three text lines. dome paints a 360-pixel polar chart
 * where distance from the centre shrinks as elevation rises. When there is a pass, it adds a
 * sampled arc with start and end markers. domePt is the one azimuth/elevation-to-pixel mapping
 * that both the arc and the markers use.
 */
package com.prirenor.starlinktracker.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.widget.RemoteViews
import com.prirenor.starlinktracker.MainActivity
import com.prirenor.starlinktracker.R
import com.prirenor.starlinktracker.data.WidgetState
import com.prirenor.starlinktracker.data.dir
import com.prirenor.starlinktracker.data.tr
import com.prirenor.starlinktracker.notify.TrainAlerts
import com.prirenor.starlinktracker.ui.PassActions
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Sky-dome widget: N/E/S/W compass ring with elevation rings, the pass arc from
 * [WidgetState.Saved.from] to [WidgetState.Saved.to] (swung through the zenith
 * for high passes), and card text. The dome is drawn into one [Bitmap].
 */
class SkyDomeWidget : AppWidgetProvider() {

    override fun onEnabled(context: Context) {
        TrainAlerts.enable(context)
    }

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        for (id in ids) manager.updateAppWidget(id, render(context))
    }

    companion object {
        fun refreshAll(context: Context): Result<Unit> = runCatching {
            val mgr = AppWidgetManager.getInstance(context)
            val ids = mgr.getAppWidgetIds(ComponentName(context, SkyDomeWidget::class.java))
            for (id in ids) mgr.updateAppWidget(id, render(context))
        }

        fun any(context: Context): Boolean = runCatching {
            AppWidgetManager.getInstance(context)
                .getAppWidgetIds(ComponentName(context, SkyDomeWidget::class.java))
                .isNotEmpty()
        }.getOrDefault(false)

        private fun render(context: Context): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.widget_sky_dome)
            val w = WidgetState.load(context)?.takeIf { it.end > System.currentTimeMillis() }

            // The open_sky extra and the SINGLE_TOP flag are added only when a pass is shown.
            // Without a pass, the tap opens the activity plainly.
            val intent = Intent(context, MainActivity::class.java).also { i ->
                if (w != null) {
                    i.putExtra("open_sky", "")
                    i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
            }
            // Extras do not count when Android matches PendingIntents, so FLAG_UPDATE_CURRENT is
            // what replaces the extras held by an existing one with request code 3. Without it, a
            // tap could carry the extras from an earlier render.
            val open = PendingIntent.getActivity(
                context, 3, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            views.setOnClickPendingIntent(R.id.dome_root, open)
            // The bitmap is set before the null check, so the placeholder state still shows the
            // bare compass dome.
            views.setImageViewBitmap(R.id.dome_image, dome(w))

            if (w == null) {
                views.setTextViewText(R.id.dome_title, "Starlink Tracker")
                views.setTextViewText(R.id.dome_time, tr("No passes yet", "Aún no hay pases"))
                views.setTextViewText(
                    R.id.dome_detail,
                    tr("Open the app to check", "Abre la app para ver")
                )
                return views
            }
            views.setTextViewText(R.id.dome_title, (if (w.visible) "✓ " else "") + w.name)
            views.setTextViewText(R.id.dome_time, PassActions.dayTime(w.start))
            views.setTextViewText(
                R.id.dome_detail,
                tr(
                    "Look ${dir(w.from)} → ${dir(w.to)}\nup to ${w.maxEl.toInt()}° high",
                    "Mira ${dir(w.from)} → ${dir(w.to)}\nhasta ${w.maxEl.toInt()}° de altura"
                )
            )
            return views
        }

        private fun dome(p: WidgetState.Saved?): Bitmap {
            // With s = 360 and pad = 34, the horizon radius r is 146, which leaves room outside it
            // for the compass letters.
            val s = 360
            val bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888)
            val c = Canvas(bmp)
            val cx = s / 2f
            val cy = s / 2f
            val pad = 34f
            val r = cx - pad

            val ringP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = 3f
                color = 0x664FC3F7
            }
            val fillP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0x2A4FC3F7
            }
            c.drawCircle(cx, cy, r, fillP)
            c.drawCircle(cx, cy, r, ringP)
            ringP.strokeWidth = 1.5f
            ringP.color = 0x334FC3F7
            // Through domePt these rings mark 30° elevation (2r/3, about 97 px) and 60° (r/3,
            // about 49 px). The outer circle is the horizon.
            c.drawCircle(cx, cy, 2 * r / 3f, ringP)
            c.drawCircle(cx, cy, r / 3f, ringP)

            val txt = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0xFFEAF1FB.toInt()
                textSize = 26f
                textAlign = Paint.Align.CENTER
                isFakeBoldText = true
            }
            val labels = listOf(
                0.0 to tr("N", "N"),
                90.0 to tr("E", "E"),
                180.0 to tr("S", "S"),
                270.0 to tr("W", "O")
            )
            for ((deg, lab) in labels) {
                val rad = Math.toRadians(deg)
                // Letters sit 18 px outside the horizon, north at the top and east to the right.
                // The +9 moves each baseline 9 px down, bringing the 26 px text near its point.
                val rr = r + 18
                c.drawText(lab, cx + (rr * sin(rad)).toFloat(), cy - (rr * cos(rad)).toFloat() + 9f, txt)
            }
            if (p == null) return bmp

            val endMarkerColor = 0xFFEAF1FB.toInt()
            val fill = if (p.visible) 0xFF5BD47E.toInt() else 0xFFFFB74D.toInt()
            // This is the signed shortest azimuth change, in [-180, 180) for azimuths within
            // 0..360. For example, from 300 to 30 gives 90, and from 30 to 300 gives -90.
            val diff = ((p.to - p.from + 540) % 360) - 180
            // High passes with a short azimuth sweep are drawn through the zenith.
            val endA0 = if (p.maxEl > 70 && abs(diff) < 120) {
                // Example: from 10, to 60 and maxEl 80 give diff 50 and a sweep of 180. The arc
                // then runs from azimuth 10 to 190 over the top instead of ending at 60.
                if (diff >= 0) 180.0 else -180.0
            } else diff
            val path = Path()
            val n = 40
            for (i in 0..n) {
                val u = i / n.toDouble()
                val a = p.from + endA0 * u
                // Elevation follows a sine bump, sampled at 41 points: 10° at both ends and maxEl
                // at u = 0.5. For maxEl 45, the midpoint sits 146 × 45/90 = 73 px from the centre.
                val e = 10.0 + (p.maxEl - 10.0) * sin(u * Math.PI)
                val xy = domePt(r, cx, cy, a, e)
                if (i == 0) path.moveTo(xy.first, xy.second) else path.lineTo(xy.first, xy.second)
            }
            val arc = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = 7f
                color = fill
                strokeCap = Paint.Cap.ROUND
            }
            c.drawPath(path, arc)
            val sP = domePt(r, cx, cy, p.from, 10.0)
            // The end marker uses from + endA0 at 10° elevation. For passes swung through the
            // zenith, it lands opposite the start rather than at to.
            val eP = domePt(r, cx, cy, p.from + endA0, 10.0)
            val rd = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = fill }
            // The start is the larger dot in the pass colour, which depends on visible. The end is
            // a smaller dot in endMarkerColor.
            c.drawCircle(sP.first, sP.second, 10f, rd)
            c.drawCircle(eP.first, eP.second, 6f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = endMarkerColor })
            return bmp
        }

        private fun domePt(r: Float, cx: Float, cy: Float, azDeg: Double, elDeg: Double): Pair<Float, Float> {
            // Clamping to 0..90 keeps every point between the centre and the horizon circle,
            // whatever elevation is passed in.
            val e = elDeg.coerceIn(0.0, 90.0)
            // The radius falls linearly from r at 0° to zero at 90°. For example, 30° gives 146 ×
            // 60/90 ≈ 97.3.
            val rr = (r * ((90 - e) / 90.0)).toFloat()
            val th = Math.toRadians(azDeg)
            return (cx + (rr * sin(th)).toFloat()) to (cy - (rr * cos(th)).toFloat())
        }
    }
}
