package com.prirenor.starlinktracker.notify

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import com.prirenor.starlinktracker.widget.LaunchWidget
import com.prirenor.starlinktracker.widget.NextPassWidget
import com.prirenor.starlinktracker.widget.SkyDomeWidget

/**
 * Whether a widget that the worker keeps fresh is on the home screen (either pass widget, or the
 * launch countdown), so the worker must keep running.
 */
object NextPassWidgetActive {
    /** A failing widget host counts as none, as in SkyDomeWidget.any. */
    fun any(context: Context): Boolean = SkyDomeWidget.any(context) || LaunchWidget.any(context) || runCatching {
        AppWidgetManager.getInstance(context)
            .getAppWidgetIds(ComponentName(context, NextPassWidget::class.java))
            .isNotEmpty()
    }.getOrDefault(false)
}
