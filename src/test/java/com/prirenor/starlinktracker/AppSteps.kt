package com.prirenor.starlinktracker

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import stubs.DeviceHost

/** Starts the app and waits past the splash, the data load and the update check, closing their dialogs. */
internal fun launchToMap(): DeviceHost {
    val d = DeviceHost.launch()
    d.runUntil(120_000) { "Later" in it && "Not now" in it }
    for (button in listOf("Later", "Not now")) if (button in d.texts()) d.tap(button)
    return d
}

/** Runs the app until [shown] holds for the texts on screen, for at most [ms]. */
internal fun DeviceHost.runUntil(ms: Long, shown: (List<String>) -> Boolean): Boolean {
    var left = ms
    while (!shown(texts())) {
        if (left <= 0) return false
        run(500)
        left -= 500
    }
    return true
}

/** Runs the app until [shown] holds for the texts on screen, failing with those texts after [ms]. */
internal fun DeviceHost.await(ms: Long = 60_000, shown: (List<String>) -> Boolean) {
    if (!runUntil(ms, shown)) throw AssertionError("not on screen in time: ${texts()}")
}

/** Scrolls the screen's vertical list down until [label] is composed, as a finger would. */
internal fun DeviceHost.scrollTo(label: String) {
    fun composeRoots(v: View): List<ViewRootForTest> = when (v) {
        is ViewRootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { composeRoots(v.getChildAt(it)) }
        else -> emptyList()
    }
    fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
    repeat(20) {
        if (label in texts()) return
        val list = composeRoots(activity.window.decorView).flatMap { it.semanticsOwner.rootSemanticsNode.all() }
            .last { SemanticsProperties.VerticalScrollAxisRange in it.config && SemanticsActions.ScrollBy in it.config }
        list.config[SemanticsActions.ScrollBy].action!!(0f, 600f)
        run(300)
    }
}
