package com.prirenor.starlinktracker.ui

import com.prirenor.starlinktracker.data.ChangelogEntry
import com.prirenor.starlinktracker.data.CrewMember
import com.prirenor.starlinktracker.data.FavSat
import com.prirenor.starlinktracker.data.IssueReport
import com.prirenor.starlinktracker.data.Launch
import com.prirenor.starlinktracker.data.OrbitStats
import com.prirenor.starlinktracker.data.SatCategory
import com.prirenor.starlinktracker.data.SatcatSummary
import com.prirenor.starlinktracker.data.Sighting
import com.prirenor.starlinktracker.data.SpaceWeatherNow
import com.prirenor.starlinktracker.data.TrainPass
import com.prirenor.starlinktracker.update.UpdateInfo

/**
 * Immutable screen state, replaced through copy() rather than mutated. The defaults are the
 * startup state: loading is true and enabledMask holds only the Starlink category's bit, so other
 * categories start off. Several lists are nullable so that "not fetched yet" (null) stays distinct
 * from "fetched but empty". Equality and copy() cover only these constructor properties.
 */
data class UiState(
    val loading: Boolean = true,
    val error: String? = null,
    val message: String? = null,
    val satCount: Int = 0,
    val enabledMask: Int = SatCategory.STARLINK.bit,
    val counts: Map<SatCategory, Int> = emptyMap(),
    val fetchedAt: Long = 0L,
    val overheadCount: Int? = null,
    val selected: SelectedSat? = null,
    val follow: Boolean = false,
    val query: String = "",
    val results: List<SearchResult> = emptyList(),
    val userLat: Double? = null,
    val userLon: Double? = null,
    val update: UpdateInfo? = null,
    val updateProgress: Float? = null,
    val updateBusy: Boolean = false,
    /** A manual update check is in flight. */
    val checkingUpdate: Boolean = false,
    /** The changelog entry for the version just installed. */
    val whatsNew: ChangelogEntry? = null,
    val changelog: List<ChangelogEntry> = emptyList(),
    /** Spanish copy of the changelog. */
    val changelogEs: List<ChangelogEntry> = emptyList(),
    val imperial: Boolean = false,
    val trainAlerts: Boolean = false,
    /** Computed train passes; null until computed. */
    val trainPasses: List<TrainPass>? = null,
    val trainsLoading: Boolean = false,
    val trainsMessage: String? = null,
    val lightMap: Boolean = false,
    /** Bumped whenever the saved-train set changes. */
    val trainsVersion: Int = 0,
    val clearSkiesOnly: Boolean = false,
    val followLocation: Boolean = false,
    /** Upcoming launches; null until fetched. */
    val launches: List<Launch>? = null,
    val launchAlerts: Boolean = false,
    val timeOffsetMin: Int = 0,
    val favorites: List<FavSat> = emptyList(),
    val stampPhotos: Boolean = true,
    /** A pending crash report's text. */
    val crashReport: String? = null,
    val developerMode: Boolean = false,
    val nightVision: Boolean = false,
    val darkSky: Boolean = false,
    /** Satellite of the day; null until fetched. */
    val satOfDay: SatOfDay? = null,
    /** Current humans in space grouped by craft; null until fetched. */
    val crew: Map<String, List<CrewMember>>? = null,
    val crewLoading: Boolean = false,
    /** 0..1 while offline map extraction is in progress; null otherwise. */
    val offlineProgress: Float? = null,
    val offlineMapAt: Long = 0L,
    /** The satellite-of-the-day card (default on). */
    val satOfDayEnabled: Boolean = true,
    /** Meteor-shower alerts. */
    val meteorAlerts: Boolean = true,
    /** Current space weather; null until fetched. */
    val spaceWeather: SpaceWeatherNow? = null,
    val spaceWeatherLoading: Boolean = false,
    /** Space-weather alerts. */
    val spaceWeatherAlerts: Boolean = true,
    /** The evening summary notification. */
    val eveningSummary: Boolean = true,
    val orbitStats: OrbitStats? = null,
    val satcat: SatcatSummary? = null,
    val statsLoading: Boolean = false,
    val coverage: Coverage? = null,
    val spreads: List<TrainSpread> = emptyList(),
    val sightings: List<Sighting> = emptyList(),
    val selInfo: SelInfo? = null,
    val issues: List<IssueReport>? = null,
    val issuesLoading: Boolean = false,
    val issuesError: String? = null,
) {
    // Rebuilt from favorites on every read, so repeated lookups in a loop should read it once into
    // a local. A duplicate noradId collapses to one entry, and an empty favorites list gives an
    // empty set. Being declared in the body, it is left out of equals, hashCode and copy.
    val favoriteIds: Set<Int> get() = favorites.mapTo(HashSet()) { it.noradId }
}
