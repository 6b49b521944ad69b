/*
 * Filters the loaded satellites against a search query, keeping those whose categories are
 * enabled, and publishes up to 40 matches only if the query is still current.
 */
package com.prirenor.starlinktracker.ui

import com.prirenor.starlinktracker.data.SatCategory
import kotlinx.coroutines.flow.update

/** Resolve the search query to matching satellites of the enabled categories (at most 40). */
internal suspend fun onQueryChange(q: String, model: TrackerViewModel) {
    val needle = TrackerViewModel.normalize(q)
    val m = model.masks
    val enabledMask = model._ui.value.enabledMask
    val results = if (needle.isEmpty()) emptyList() else model.sats.asSequence().mapIndexedNotNull { i, s ->
        val mk = if (i < m.size) m[i] and enabledMask else 0
        if (mk == 0) null else {
            val name = TrackerViewModel.normalize(s.tle.name)
            // A name matches anywhere, but a NORAD id only by prefix, so "255" matches 25544.
            if (name.contains(needle) || s.tle.noradId.toString().startsWith(needle))
                SearchResult(i, s.tle.name, s.tle.noradId, SatCategory.primary(mk)) else null
        }
    }.take(40).toList()
    // Dropping results for a query that has since changed keeps a slower, older search from
    // overwriting newer results.
    if (model._ui.value.query == q) model._ui.update { it.copy(results = results) }
}
