package com.prirenor.starlinktracker

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.robolectric.RuntimeEnvironment
import stubs.DeviceHost
import kotlin.math.abs

/*
 * The tests' steps on the device: the start, waiting for the screen, what they read back besides
 * the texts (the map stand-in, WorkManager), and the controls DeviceHost reaches by no label
 * (switches, check boxes, sliders, scrolling lists).
 */

/** Starts the app and waits past the splash, the data load and the update check, closing their dialogs. */
internal fun launchToMap(): DeviceHost {
    val d = DeviceHost.launch()
    d.until(120) { d.shows("Later") && d.shows("Not now") }
    d.tap("Later")
    d.tap("Not now")
    return d
}

/** Starts the app and opens Moon, Sun & planets for the device's place, once its list shows. */
internal fun launchToSkyObjects(): DeviceHost {
    val d = launchToMap()
    d.tap("My location")
    d.tap("Moon, Sun & planets")
    d.until { "Find in sky" in d.texts() }
    return d
}

internal fun DeviceHost.shows(text: String) = texts().any { text in it }

/** Runs the app until [cond] holds, failing after [seconds] of real time (the app's own waits are real time). */
internal fun DeviceHost.until(seconds: Int = 60, cond: () -> Boolean) {
    val end = System.nanoTime() + seconds * 1_000_000_000L
    while (!cond()) {
        if (System.nanoTime() > end) throw AssertionError("not so in time; on screen: ${texts()}")
        run(200)
    }
}

/** Waits until each of [texts] shows, as part of a text on screen. */
internal fun DeviceHost.expect(vararg texts: String) = until { texts.all { shows(it) } }

/** The map, once the app has it. */
internal fun DeviceHost.map(): MapLibreMap? {
    var map: MapLibreMap? = null
    find(MapView::class.java)?.getMapAsync { map = it }
    run(100)
    return map
}

/** The features the app last gave the map source [id] (none while the map's style is loading). */
internal fun DeviceHost.features(id: String): List<Feature> =
    map()?.style?.getSourceAs<GeoJsonSource>(id)?.querySourceFeatures(null).orEmpty()

/**
 * Runs the app until the alerts' worker, enabled after [start], has done its runs (the one-off, when
 * there is one, and the periodic one's first): the periodic one then waits for its next period.
 */
internal fun DeviceHost.untilAlertRunsDone(start: Long) {
    val wm = WorkManager.getInstance(activity.application)
    fun work(name: String) = wm.getWorkInfosForUniqueWork(name).get().firstOrNull()
    until(120) { work("train-alerts-now")?.state?.isFinished != false && (work("train-alerts")?.nextScheduleTimeMillis ?: 0) > start + 3_600_000 }
}

/** The state of WorkManager's unique work [name], null when there is none. */
internal fun workState(name: String): WorkInfo.State? =
    WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork(name).get().firstOrNull()?.state

/** Taps the switch or check box on the row of [label]. */
internal fun DeviceHost.toggle(label: String) {
    val all = nodes()
    val row = all.first { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true }.boundsInRoot.center.y
    all.filter { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
        .minBy { abs(it.boundsInRoot.center.y - row) }.config[SemanticsActions.OnClick].action!!()
    run(300)
}

/** Moves the slider on screen to [value] and lets it go. */
internal fun DeviceHost.slide(value: Float) {
    nodes().first { it.config.getOrNull(SemanticsActions.SetProgress) != null }.config[SemanticsActions.SetProgress].action!!(value)
    run(500)
}
