package com.prirenor.starlinktracker

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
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
 * What the job tests read back besides the texts: the map stand-in, WorkManager, and the controls
 * DeviceHost reaches by no label (switches, check boxes, sliders).
 */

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

/** The state of WorkManager's unique work [name], null when there is none. */
internal fun workState(name: String): WorkInfo.State? =
    WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork(name).get().firstOrNull()?.state

internal fun DeviceHost.nodes(): List<SemanticsNode> {
    fun roots(v: View): List<ViewRootForTest> = when (v) {
        is ViewRootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
        else -> emptyList()
    }
    fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { walk(it) }
    return roots(activity.window.decorView).flatMap { walk(it.semanticsOwner.rootSemanticsNode) }
}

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
