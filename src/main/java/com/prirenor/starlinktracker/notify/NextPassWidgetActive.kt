package com.prirenor.starlinktracker.notify

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import com.prirenor.starlinktracker.widget.NextPassWidget
import com.prirenor.starlinktracker.widget.SkyDomeWidget

/** Whether a widget that shows the next pass is on the home screen, so the worker must keep running. */
object NextPassWidgetActive {
    /** Either pass widget counts; a failing widget host counts as none, as in SkyDomeWidget.any. */
    fun any(context: Context): Boolean = SkyDomeWidget.any(context) || runCatching {
        AppWidgetManager.getInstance(context)
            .getAppWidgetIds(ComponentName(context, NextPassWidget::class.java))
            .isNotEmpty()
    }.getOrDefault(false)
}
