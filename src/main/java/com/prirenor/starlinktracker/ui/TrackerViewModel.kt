/*
 * Loads orbital element sets, keeps them as two parallel lists (propagators in sats, category
 * bitmasks in masks) and, every two seconds, propagates each enabled satellite to publish map
 * GeoJSON and a new UiState snapshot. Every screen reads _ui, and every change goes through update
 * with copy, so writers on the main and Default dispatchers replace whole snapshots. loadData
 * swaps sats and masks in two separate writes; that is why tick, stats, the quiz and satellite of
 * the day check that both sizes match before indexing. Settings setters persist a value and then
 * mirror it into _ui. Network loaders set a per-feature loading flag first and return early while
 * that flag is set.
 */
package com.prirenor.starlinktracker.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.prirenor.starlinktracker.data.Achievement
import com.prirenor.starlinktracker.data.Achievements
import com.prirenor.starlinktracker.data.AppLang
import com.prirenor.starlinktracker.data.Crew
import com.prirenor.starlinktracker.data.Favorites
import com.prirenor.starlinktracker.data.IssueReports
import com.prirenor.starlinktracker.data.Launches
import com.prirenor.starlinktracker.data.MeteorShowers
import com.prirenor.starlinktracker.data.OfflineMaps
import com.prirenor.starlinktracker.data.Owners
import com.prirenor.starlinktracker.data.SatCategory
import com.prirenor.starlinktracker.data.Settings
import com.prirenor.starlinktracker.data.Sightings
import com.prirenor.starlinktracker.data.SkyForecast
import com.prirenor.starlinktracker.data.SpaceWeather
import com.prirenor.starlinktracker.data.StarlinkStats
import com.prirenor.starlinktracker.data.TleRepository
import com.prirenor.starlinktracker.data.Train
import com.prirenor.starlinktracker.data.Units
import com.prirenor.starlinktracker.data.tr
import com.prirenor.starlinktracker.notify.LaunchAlerts
import com.prirenor.starlinktracker.notify.TrainAlerts
import com.prirenor.starlinktracker.orbit.Astro
import com.prirenor.starlinktracker.orbit.OrbitMath
import com.prirenor.starlinktracker.orbit.Sgp4
import com.prirenor.starlinktracker.update.UpdateManager
import com.prirenor.starlinktracker.widget.NextPassWidget
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.roundToLong
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Extends AndroidViewModel so getApplication supplies the context for settings, alerts, widgets
 * and downloads without holding an Activity.
 */
class TrackerViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = TleRepository(app)
    /**
     * Internal so package-level helpers can reach it; besides Settings, this file stores the
     * chosen category, last seen version code, quiz best score and reads the satellite-of-the-day
     * stamp here.
     */
    internal val prefs = app.getSharedPreferences("app", Context.MODE_PRIVATE)
    private val settings = Settings(app)
    private val owners = Owners(app)
    private val favs = Favorites(app)
    /**
     * Replaced as a whole list by refreshTrains and read by skyTargets and loadStats, possibly
     * from other threads, hence volatile.
     */
    @Volatile private var trains: List<Train> = emptyList()

    /**
     * Internal so package-level helpers that receive this view model can update state the same way
     * this class does.
     */
    internal val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui.asStateFlow()
    /**
     * Null until the first tick; afterwards it always holds three GeoJSON strings: satellite
     * points, the selected track, and the selected marker.
     */
    private val _mapData = MutableStateFlow<MapData?>(null)
    val mapData: StateFlow<MapData?> = _mapData.asStateFlow()

    // Off-main state shared between the ticker and the search worker.
    @Volatile internal var sats: List<Sgp4> = emptyList()
    /**
     * masks[i] is the category bitmask of sats[i]; the pair is written in two steps, so a reader
     * can briefly see lists of different sizes and must check that first.
     */
    @Volatile internal var masks: IntArray = IntArray(0)
    /**
     * Index into sats, or -1 for no selection; loadData remaps it by NORAD id because indices
     * change when the list is replaced.
     */
    @Volatile private var selectedIndex = -1
    /**
     * The one repeating ticker; startTicker cancels the previous job so reloads never stack two
     * tickers.
     */
    private var tickJob: Job? = null
    /**
     * Counts failed loads made while no satellites are held; it sets how long the next retry
     * waits.
     */
    private var retryAttempt = 0
    /**
     * The running observation-panel computation; it is cancelled before another starts, so only
     * the latest one writes selInfo.
     */
    private var selInfoJob: Job? = null

    init {
        // Show the "what's new" card once after an update; fresh installs just
        // record the current version.
        val app = getApplication<Application>()
        val changelog = com.prirenor.starlinktracker.data.Changelog.load(app)
        val changelogEs = com.prirenor.starlinktracker.data.Changelog.load(app, true)
        // A stored 0 means the key was never written, i.e. a fresh install, which gets no "what's
        // new" card.
        val last = prefs.getInt(KEY_LAST_VERSION, 0)
        // Example: stored 205 shows the "0.2.9" changelog entry; stored 0 or 210 gives null.
        val notes = if (last in 1 until 210)
            changelog.firstOrNull { it.version == "0.2.9" }
        else null
        // Written right away, so the card appears on only the first launch after the update.
        prefs.edit().putInt(KEY_LAST_VERSION, 210).apply()
        val catId = prefs.getInt(KEY_CATEGORY, SatCategory.STARLINK.ordinal)
        // An unknown stored ordinal falls back to STARLINK; the start mask holds a single category
        // bit, so only one category is on screen.
        val startMask = (SatCategory.entries.getOrNull(catId) ?: SatCategory.STARLINK).bit
        // Seeds the first snapshot from persisted settings before any data arrives, so the UI
        // shows saved choices immediately.
        _ui.update {
            it.copy(
                enabledMask = startMask,
                userLat = settings.lastLocation?.first,
                userLon = settings.lastLocation?.second,
                whatsNew = notes,
                changelog = changelog,
                changelogEs = changelogEs,
                imperial = settings.imperial,
                trainAlerts = settings.trainAlerts,
                lightMap = settings.lightMap,
                clearSkiesOnly = settings.clearSkiesOnly,
                followLocation = settings.followLocation,
                launchAlerts = settings.launchAlerts,
                favorites = favs.all(),
                stampPhotos = settings.stampPhotos,
                crashReport = if (com.prirenor.starlinktracker.data.CrashLog.isPending(app))
                    com.prirenor.starlinktracker.data.CrashLog.read(app) else null,
                developerMode = settings.developerMode,
                nightVision = settings.nightVision,
                darkSky = settings.darkSkyLayer,
                offlineMapAt = settings.offlineMapAt,
                satOfDayEnabled = settings.satOfDay,
                meteorAlerts = settings.meteorAlerts,
                spaceWeatherAlerts = settings.spaceWeatherAlerts,
                eveningSummary = settings.eveningSummary,
            )
        }
        // The ticker is started only from a successful load, so nothing is propagated before data
        // exists.
        loadData(false)
        // Check for updates shortly after launch
        viewModelScope.launch {
            // Waits six seconds after launch, then runs a non-manual check, which stays silent
            // when no update is found.
            delay(6_000)
            checkForUpdates(manual = false)
        }
    }

    /**
     * Declared after the init block, so they are assigned only when init has finished; init must
     * not use them directly.
     */
    private val launchRepo = Launches(app)
    private val sightingStore = Sightings(app)
    private val crewRepo = Crew(app)

    /**
     * Downloads and parses the element sets, swaps in new lists, keeps the selection, publishes
     * per-category counts and restarts the ticker; on failure it may retry with a growing delay.
     */
    fun loadData(userRequested: Boolean) {
        viewModelScope.launch {
            // Clears the previous error; the loading flag also stops a pending retry from firing
            // during this load.
            _ui.update { it.copy(loading = true, error = null) }
            try {
                val load = repo.load(userRequested)
                // Captured before the swap so the same satellite stays selected even if its
                // position in the new list differs.
                val prevId = _ui.value.selected?.noradId
                // Parsing runs on Default; each entry pairs a propagator with its category mask.
                val built = withContext(Dispatchers.Default) { loadDataEntries(load) }
                val newMasks = IntArray(built.size)
                for (i in built.indices) newMasks[i] = built[i].second
                // masks is written before sats; a tick that lands between the two writes sees
                // mismatched sizes and skips that frame.
                masks = newMasks
                sats = built.map { it.first }
                // Becomes -1 when the selected satellite is missing from the new data, so the next
                // tick reports no selection.
                selectedIndex = prevId?.let { id -> sats.indexOfFirst { it.tle.noradId == id } } ?: -1
                // A satellite with several bits counts in each category; a mask with both the
                // STARLINK and STATIONS bits adds one to both counts.
                val counts = SatCategory.entries.associateWith { cat ->
                    newMasks.count { (it and cat.bit) != 0 }
                }
                // The repository note replaces the message only when present; otherwise the
                // current message is kept.
                _ui.update { it.copy(loading = false, counts = counts, fetchedAt = load.fetchedAt, message = load.note ?: it.message) }
                startTicker()
                // Satellite of the day is considered after every successful load; it decides
                // itself whether today's pick is still due.
                maybeSatOfDay()
            } catch (e: Exception) {
                // Localized text plus the exception message, or its class name when the message is
                // null.
                _ui.update {
                    it.copy(loading = false, error = tr("Couldn't download orbit data.", "No se pudieron descargar los datos orbitales.") + "\n" + (e.message ?: e.javaClass.simpleName))
                }
                // Retries only while no data is held; after an earlier success the old satellites
                // stay on screen with the error shown.
                if (sats.isEmpty()) {
                    retryAttempt++
                    delay(minOf(60_000L, 5_000L * retryAttempt))
                    // Checked again after the wait, so a success or a user-started load in the
                    // meantime cancels this retry; the call launches a new coroutine rather than
                    // looping here.
                    if (sats.isEmpty() && !_ui.value.loading) loadData(false)
                }
            }
        }
    }

    private fun startTicker() {
        tickJob?.cancel()
        // Runs on Default; the delay counts from the end of each tick, so the period is tick time
        // plus TICK_MS.
        tickJob = viewModelScope.launch(Dispatchers.Default) {
            while (isActive) {
                tick()
                delay(TICK_MS)
            }
        }
    }

    /** Immediate re-tick (after selection, category, location or time changes). */
    private fun tickNow() {
        // May run alongside the ticker; both publish complete new values, so the later one simply
        // wins.
        viewModelScope.launch(Dispatchers.Default) { tick() }
    }

    /**
     * Propagates every satellite in an enabled category to the simulated time, builds the points
     * GeoJSON, counts shown and above-horizon satellites, and fills the selected satellite's
     * details, track and marker.
     */
    private fun tick() {
        val s = sats
        val m = masks
        // Guards against no data yet and against the half-finished swap in loadData.
        if (s.isEmpty() || m.size != s.size) return
        // The time-travel offset shifts the whole scene; -60 shows positions one hour ago.
        val nowMs = System.currentTimeMillis() + _ui.value.timeOffsetMin * 60_000L
        // Computed once per tick and shared by all satellites, since they all use the same
        // instant.
        val gmst = OrbitMath.gmst(nowMs)
        val pos = DoubleArray(3); val vel = DoubleArray(3)
        val ecef = DoubleArray(3); val geo = DoubleArray(3)
        val state = _ui.value
        val categoryMask = state.enabledMask
        val uLat = state.userLat; val uLon = state.userLon
        // The observer sits at sea level in ECEF; without a location, elevations and the overhead
        // count are skipped.
        val observer = if (uLat != null && uLon != null) DoubleArray(3).also { OrbitMath.geodeticToEcef(uLat, uLon, 0.0, it) } else null
        val selIdx = selectedIndex
        // About 80 characters per feature is the starting capacity, to limit buffer regrowth.
        val b = StringBuilder(s.size * 80)
        b.append("{\"type\":\"FeatureCollection\",\"features\":[")
        var first = true
        var selected: SelectedSat? = null
        var shown = 0
        var overhead = 0

        for (i in s.indices) {
            // Keeps only the satellite's bits that are enabled; zero means it belongs to no
            // visible category.
            val cat = m[i] and categoryMask
            if (cat == 0) continue
            if (!s[i].propagate(nowMs, pos, vel)) continue
            OrbitMath.temeToEcef(pos, gmst, ecef)
            OrbitMath.ecefToGeodetic(ecef, geo)
            // Results under 80 km altitude are dropped as decayed or invalid element sets.
            if (geo[2] < 80.0) continue // decayed/garbage
            val elev = if (observer != null && uLat != null && uLon != null)
                OrbitMath.elevationDeg(ecef, observer, uLat, uLon) else null
            // Overhead means above the horizon, elevation greater than zero degrees.
            if (elev != null && elev > 0.0) overhead++
            shown++
            if (first) first = false else b.append(',')
            // Paint with the primary category among the enabled bits
            val prio = SatCategory.primary(cat)
            val prioIdx = prio?.ordinal ?: 0
            // "i" is the index into sats, the same value select takes; "c" is the category
            // ordinal; GeoJSON coordinates are longitude first.
            b.append("{\"type\":\"Feature\",\"properties\":{\"i\":").append(i)
                .append(",\"c\":").append(prioIdx)
                .append("},\"geometry\":{\"type\":\"Point\",\"coordinates\":[")
                .append(round4(geo[1])).append(',').append(round4(geo[0]))
                .append("]}}")
            // Set only if the selected satellite passed every filter above; a hidden or decayed
            // selection leaves selected null.
            if (i == selIdx) {
                val sat = s[i]
                selected = SelectedSat(
                    index = i,
                    name = sat.tle.name,
                    noradId = sat.tle.noradId,
                    lat = geo[0], lon = geo[1], altKm = geo[2],
                    speedKms = OrbitMath.norm(vel),
                    elevationDeg = elev,
                    categories = SatCategory.fromMask(m[i]),
                    owner = owners.cached(sat.tle.noradId, sat.tle.name),
                )
            }
        }
        b.append("]}")

        // Uses the same nowMs as the points, so the track passes through the satellite's dot.
        val track = if (selected != null) buildTrack(s[selIdx], nowMs) else EMPTY_FC
        // The marker is a single point at the selected satellite's ground position.
        val cone = if (selected != null) {
            "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"properties\":{},\"geometry\":{\"type\":\"Point\",\"coordinates\":" +
                "[" + round4(selected.lon) + "," + round4(selected.lat) + "]}}]}"
        } else EMPTY_FC
        _mapData.value = MapData(b.toString(), track, cone)
        // Changes only the fields the tick owns, leaving other concurrent updates intact.
        _ui.update {
            it.copy(
                satCount = shown,
                overheadCount = if (observer != null) overhead else null,
                selected = selected,
            )
        }
        // Refresh the observation panel once its numbers have expired
        val sel = state.selInfo
        // Expiry uses the real clock, not the offset one; a new computation starts only when none
        // is running.
        if (selected != null && sel != null && System.currentTimeMillis() > sel.validUntil) {
            val job = selInfoJob
            if (job == null || !job.isActive) computeSelInfo()
        }
    }

    /**
     * Samples the orbit once a minute over 121 minutes and splits the ground track wherever it
     * crosses the antimeridian.
     */
    private fun buildTrack(s: Sgp4, nowMs: Long): String {
        val pos = DoubleArray(3); val ecef = DoubleArray(3); val geo = DoubleArray(3)
        val segments = ArrayList<MutableList<String>>()
        var seg = ArrayList<String>()
        var prevLon = Double.NaN
        // From 20 min ago to 100 min ahead, one point per minute
        for (k in -20..100) {
            val t = nowMs + k * 60_000L
            if (!s.propagate(t, pos, null)) continue
            // Each sample uses its own GMST because the Earth turns between samples.
            OrbitMath.temeToEcef(pos, OrbitMath.gmst(t), ecef)
            OrbitMath.ecefToGeodetic(ecef, geo)
            val lon = geo[1]
            // A longitude jump over 180 degrees means the track crossed ±180; for example 179.5
            // then -179.8 differ by 359.3, so a new segment begins instead of a line across the
            // map.
            if (!prevLon.isNaN() && abs(lon - prevLon) > 180) { // antimeridian wrap
                // Segments with a single point are dropped because they cannot form a line.
                if (seg.size > 1) segments.add(seg)
                seg = ArrayList()
            }
            seg.add("[${round4(lon)},${round4(geo[0])}]")
            prevLon = lon
        }
        if (seg.size > 1) segments.add(seg)
        // With no usable segments the coordinates array is empty, which is still valid GeoJSON.
        return "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"properties\":{},\"geometry\":{\"type\":\"MultiLineString\",\"coordinates\":" +
            "[" + segments.joinToString(",") { "[" + it.joinToString(",") + "]" } + "]}}]}"
    }

    /**
     * By default the current follow setting is kept.
     */
    fun select(index: Int, follow: Boolean = _ui.value.follow) {
        selectedIndex = index
        // The old panel is cleared at once so figures for the previous satellite are never shown
        // for the new one.
        _ui.update { it.copy(follow = follow, selInfo = null) }
        tickNow()
        computeSelInfo()
        // An out-of-range index stops here, before any owner lookup.
        val sat = sats.getOrNull(index) ?: return
        val norad = sat.tle.noradId
        // The owner is downloaded only when not cached; a result triggers a re-tick so the owner
        // appears in the details.
        if (owners.cached(norad, sat.tle.name) == null) {
            viewModelScope.launch {
                val owner = owners.fetch(norad)
                if (owner != null) tickNow()
            }
        }
    }

    private fun computeSelInfo() {
        val sat = sats.getOrNull(selectedIndex)
        val uLat = _ui.value.userLat
        val uLon = _ui.value.userLon
        // Cancelled before the checks, so an older job cannot overwrite the cleared or recomputed
        // panel.
        selInfoJob?.cancel()
        // Without a selection and both coordinates there is nothing to compute, so the panel is
        // cleared.
        if (sat == null || uLat == null || uLon == null) {
            _ui.update { it.copy(selInfo = null) }
            return
        }
        selInfoJob = viewModelScope.launch(Dispatchers.Default) {
            computeSelInfo(this@TrackerViewModel, sat, uLat, uLon)
        }
    }

    fun clearSelection() {
        // Reset before the re-tick, so the next tick publishes no selection.
        selectedIndex = -1
        selInfoJob?.cancel()
        _ui.update { it.copy(selected = null, follow = false, selInfo = null) }
        tickNow()
    }

    fun setFollow(follow: Boolean) = _ui.update { it.copy(follow = follow) }

    fun onQueryChange(q: String) {
        // The query is stored at once so the text field echoes it; the search itself runs on
        // Default in a package-level helper.
        _ui.update { it.copy(query = q) }
        viewModelScope.launch(Dispatchers.Default) {
            onQueryChange(q, this@TrackerViewModel)
        }
    }

    fun selectCategory(c: SatCategory) {
        // Choosing the category already shown alone does nothing; the persisted ordinal is what
        // init reads on the next start.
        if (_ui.value.enabledMask == c.bit) return
        prefs.edit().putInt(KEY_CATEGORY, c.ordinal).apply()
        _ui.update { it.copy(enabledMask = c.bit, follow = false) }
        // The search reruns with the current query, so results match the new category.
        onQueryChange(_ui.value.query)
        tickNow()
    }

    fun setUserLocation(lat: Double, lon: Double) {
        // Saved so init can restore it on the next start.
        settings.saveLocation(lat, lon)
        _ui.update { it.copy(userLat = lat, userLon = lon) }
        tickNow()
        // The observation panel depends on the observer, so it is recomputed when something is
        // selected.
        if (selectedIndex >= 0) computeSelInfo()
    }

    fun setImperial(imperial: Boolean) {
        settings.imperial = imperial
        _ui.update { it.copy(imperial = imperial) }
    }

    fun refreshTrains() {
        val lat = _ui.value.userLat
        val lon = _ui.value.userLon
        if (lat == null || lon == null) {
            _ui.update { it.copy(trainsMessage = tr("Turn on your location (the target button on the map) so the app knows where you are.", "Activa tu ubicación (el botón de la mira en el mapa) para que la app sepa dónde estás.")) }
            return
        }
        // Only one train refresh runs at a time.
        if (_ui.value.trainsLoading) return
        viewModelScope.launch {
            _ui.update { it.copy(trainsLoading = true, trainsMessage = null) }
            val launches = repo.loadRecent()
            // Reuses loaded element sets for two fixed NORAD ids and downloads the stations
            // category only when neither is loaded.
            var stations = sats.filter { it.tle.noradId == 25544 || it.tle.noradId == 48274 }.map { it.tle }
            if (stations.isEmpty()) stations = repo.loadCategory(SatCategory.STATIONS)
            // Fails only when both sources are empty; either one alone is enough to continue.
            if (launches.isEmpty() && stations.isEmpty()) {
                _ui.update { it.copy(trainsLoading = false, trainsMessage = tr("Couldn't download recent launches. Check your connection and try again.", "No se pudieron descargar los lanzamientos recientes. Revisa tu conexión e intenta de nuevo.")) }
                return@launch
            }
            val (all, passes) = withContext(Dispatchers.Default) {
                trainsWithPredictions(launches, stations, lat, lon)
            }
            // The full train list is kept for skyTargets and loadStats.
            trains = all
            // trainsVersion grows on each refresh, so observers can tell that the data changed
            // even when the lists compare equal.
            _ui.update { it.copy(trainsLoading = false, trainPasses = passes, trainsVersion = it.trainsVersion + 1) }
            // Passes are published first without a forecast, then again with it, so they appear
            // before the forecast step finishes.
            val forecast = SkyForecast.attach(passes, lat, lon)
            if (settings.trainAlerts) TrainAlerts.schedule(getApplication(), forecast)
            com.prirenor.starlinktracker.data.WidgetState.save(getApplication(), forecast)
            // Show the passes with their sky forecast attached
            _ui.update { it.copy(trainPasses = forecast) }
        }
    }

    /** Sky AR targets: recent launch trains, the current selection, meteor radiants and solar-system bodies. */
    fun skyTargets(): List<SkyTarget> {
        // Each train is thinned to about 40 points: 60 satellites gives a step of 1 and keeps all
        // 60; 120 gives a step of 3 and keeps 40.
        val out = trains.map { t ->
            val every = maxOf(1, t.sats.size / 40)
            SkyTarget(
                t.launchId,
                "${t.name} · ${t.sats.size} ${tr("sats", "satélites")}",
                t.sats.filterIndexed { i, _ -> i % every == 0 },
                isTrain = true,
            )
        }.toMutableList()
        sats.getOrNull(selectedIndex)?.let { out.add(SkyTarget(SELECTED_TARGET, it.tle.name, listOf(it), false)) }
        // Meteor showers peaking within the next 3 weeks — point at the radiant
        val nowMs = System.currentTimeMillis()
        MeteorShowers.ALL.forEach { sh ->
            if (MeteorShowers.nextPeak(sh, nowMs) - nowMs < 21L * 86_400_000L)
                out.add(SkyTarget("radiant:${sh.id}", "☄️ ${sh.name}", emptyList(), false, radec = sh.ra to sh.dec))
        }
        // Solar system: the Sun, the Moon and the planets
        Astro.Body.entries.forEach { b ->
            out.add(SkyTarget(bodyTargetId(b), "${bodyEmoji(b)} ${tr(b.en, b.es)}", emptyList(), false, body = b))
        }
        return out
    }

    fun setClearSkiesOnly(on: Boolean) {
        settings.clearSkiesOnly = on
        _ui.update { it.copy(clearSkiesOnly = on) }
        // Reschedule the pass alerts with the new setting
        _ui.value.trainPasses?.let { if (settings.trainAlerts) TrainAlerts.schedule(getApplication(), it) }
    }

    fun setLanguage(spanish: Boolean) {
        settings.language = if (spanish) "es" else "en"
        // Sets the global flag that tr reads, so every later tr call returns the new language.
        AppLang.spanish = spanish
        NextPassWidget.refreshAll(getApplication())
        tickNow()
    }

    fun setFollowLocation(on: Boolean) {
        settings.followLocation = on
        _ui.update { it.copy(followLocation = on) }
        // When following location while train alerts are on, alerts are enabled again.
        if (on && settings.trainAlerts) TrainAlerts.enable(getApplication())
    }

    fun refreshLaunches(force: Boolean = false) {
        viewModelScope.launch {
            val ls = launchRepo.upcoming(force)
            _ui.update { it.copy(launches = ls) }
            // Launch alerts are scheduled only while the launch-alert setting is on.
            if (settings.launchAlerts) LaunchAlerts.schedule(getApplication(), ls)
        }
    }

    fun setLaunchAlerts(on: Boolean) {
        settings.launchAlerts = on
        _ui.update { it.copy(launchAlerts = on) }
        val app = getApplication<Application>()
        // Scheduled with the current list whether the setting is on or off.
        LaunchAlerts.schedule(app, _ui.value.launches ?: emptyList())
        // Train alerts are disabled only when neither launch nor train alerts still want them.
        if (on) TrainAlerts.enable(app, false)
        else if (!settings.trainAlerts) TrainAlerts.disable(app)
    }

    fun toggleFavorite(noradId: Int, name: String) {
        // Unlocked achievements are captured before the change so any new unlocks can be
        // announced.
        val before = unlockedIds()
        val added = favs.toggle(noradId, name)
        _ui.update { it.copy(favorites = favs.all()) }
        // An unlock message takes priority; the favorite message is shown only when nothing was
        // unlocked.
        if (!announceUnlocks(before))
            showMessage(if (added) tr("Added to favorites ⭐", "Añadido a favoritos ⭐") else tr("Removed from favorites", "Quitado de favoritos"))
    }

    /** Fly to a saved satellite — switches to its category so it is on screen. */
    fun selectFavorite(noradId: Int): Boolean {
        val idx = sats.indexOfFirst { it.tle.noradId == noradId }
        // The size check covers the moment when sats is already replaced but masks is not yet.
        if (idx < 0 || idx >= masks.size) {
            showMessage(tr("That satellite isn't in today's data (it may have re-entered).", "Ese satélite no está en los datos de hoy (puede que haya reentrado)."))
            return false
        }
        // Picks the primary category over all of the satellite's bits; it switches category only
        // when none of those bits is enabled.
        val wanted = SatCategory.primary(masks[idx]) ?: SatCategory.STARLINK
        if ((_ui.value.enabledMask and masks[idx]) == 0) selectCategory(wanted)
        select(idx, follow = true)
        return true
    }

    fun setStampPhotos(on: Boolean) {
        settings.stampPhotos = on
        _ui.update { it.copy(stampPhotos = on) }
    }

    fun dismissCrash() {
        com.prirenor.starlinktracker.data.CrashLog.clearPending(getApplication())
        _ui.update { it.copy(crashReport = null) }
    }

    /** Reload the saved sightings. */
    fun loadSightings() { _ui.update { it.copy(sightings = sightingStore.all()) } }

    /**
     * Saves the current location with the sighting; either coordinate may be null.
     */
    fun addSighting(name: String, photoUri: String? = null, announce: Boolean = true) {
        val before = unlockedIds()
        sightingStore.add(name, _ui.value.userLat, _ui.value.userLon, photoUri)
        loadSightings()
        // With announce false, the plain confirmation is left out, but unlocks are still
        // announced.
        if (!announceUnlocks(before) && announce)
            showMessage(tr("Added to your sightings ✓", "Añadido a tus avistamientos ✓"))
    }

    // ---- Achievements -----------------------------------------------------
    fun achievements(): List<Achievement> =
        Achievements.compute(sightingStore.all(), favs.all().size, quizBest())

    private fun unlockedIds(): HashSet<String> =
        achievements().filter { it.unlocked }.mapTo(HashSet()) { it.id }

    /**
     * Returns true when it posted a message, so callers do not overwrite it with their own.
     */
    private fun announceUnlocks(before: Set<String>): Boolean {
        val fresh = achievements().filter { it.unlocked && it.id !in before }
        if (fresh.isNotEmpty())
            showMessage(
                tr("🏆 Achievement unlocked: ", "🏆 Logro desbloqueado: ") +
                    fresh.joinToString(", ") { it.emoji + " " + it.title })
        return fresh.isNotEmpty()
    }

    fun deleteSighting(id: Long) { sightingStore.delete(id); loadSightings() }

    fun loadStats(force: Boolean = false) {
        if (_ui.value.statsLoading) return
        viewModelScope.launch {
            _ui.update { it.copy(statsLoading = true) }
            // NORAD ids of recently launched objects
            val freshIds = runCatching { repo.loadRecent().mapTo(HashSet()) { it.noradId } }
                .getOrDefault(emptySet())
            val s = sats
            val m = masks
            // Orbit, spread and coverage stats need consistent data; the catalogue request below
            // runs either way.
            if (s.size == m.size && s.isNotEmpty()) {
                val counts = withContext(Dispatchers.Default) { loadStatsOrbits(s, freshIds, m) }
                _ui.update { it.copy(orbitStats = counts) }
                // Deployment spread of recent launch trains
                val launchTrains = trains
                    .filter { !it.isStation && it.sats.size >= 3 }
                if (launchTrains.isNotEmpty()) {
                    val spread = withContext(Dispatchers.Default) { loadStatsSpreads(this@TrackerViewModel, launchTrains) }
                    _ui.update { it.copy(spreads = spread) }
                }
                // Coverage over the user's location, if known
                val lat0 = _ui.value.userLat
                val lon0 = _ui.value.userLon
                if (lat0 != null && lon0 != null) {
                    val cov = withContext(Dispatchers.Default) { loadStatsCoverage(this@TrackerViewModel, s, m, lat0, lon0) }
                    _ui.update { it.copy(coverage = cov) }
                }
            }
            // A null result keeps the previous catalogue figures.
            val sc = StarlinkStats.satcat(getApplication(), force)
            _ui.update { it.copy(satcat = sc ?: it.satcat, statsLoading = false) }
        }
    }

    /**
     * Measures how far a train's satellites have drifted apart along their shared orbit, now and 3
     * and 7 days ahead, using the first satellite as reference.
     */
    internal fun trainSpread(t: Train): TrainSpread? {
        val o1 = DoubleArray(3); val v1 = DoubleArray(3); val v2 = DoubleArray(3)
        val spreadDeg = ArrayList<Double>()
        val tracks = ArrayList<List<Double>>()
        // Spread now and after 3 and 7 days
        val offsets = listOf(0, 3, 7)
        var lead0 = 0.0
        for (d in offsets) {
            val sampleTime = System.currentTimeMillis() + d * 86_400_000L
            // If the reference satellite fails at any sample time, the whole measurement is
            // dropped.
            if (!t.sats.first().propagate(sampleTime, o1, v1)) return null
            if (d == 0) run {
                val r = OrbitMath.norm(o1)
                // Altitude of the reference satellite above the 6378.137 km equatorial radius,
                // taken at the first sample only.
                lead0 = r - 6378.137
            }
            // orbit-plane normal
            val hx = o1[1] * v1[2] - o1[2] * v1[1]
            val hy = o1[2] * v1[0] - o1[0] * v1[2]
            val hz = o1[0] * v1[1] - o1[1] * v1[0]
            val hn = sqrt(hx * hx + hy * hy + hz * hz)
            val along = ArrayList<Double>(t.sats.size)
            for (sgp in t.sats) {
                if (!sgp.propagate(sampleTime, v2, null)) continue
                // signed angle from the first sat around the shared plane
                val cx = o1[1] * v2[2] - o1[2] * v2[1]
                val cy = o1[2] * v2[0] - o1[0] * v2[2]
                val cz = o1[0] * v2[1] - o1[1] * v2[0]
                // The cross product projected on the unit normal gives a signed sine-like term and
                // the dot product a cosine-like term; both scale by |r1||r2|, so atan2 gives the
                // signed angle in degrees.
                val s = (cx * hx + cy * hy + cz * hz) / hn
                val c = o1[0] * v2[0] + o1[1] * v2[1] + o1[2] * v2[2]
                along.add(Math.toDegrees(atan2(s, c)))
            }
            if (along.isEmpty()) return null
            // Angles are shifted so the smallest is zero: -2, 0 and 5 give a spread of 7 and
            // tracks 0, 2 and 7.
            val mn = along.min()
            spreadDeg.add(along.max() - mn)
            tracks.add(along.map { it - mn })
        }
        return TrainSpread(t.name, t.sats.size, t.fresh, spreadDeg, tracks, lead0)
    }

    /**
     * Counts Starlink satellites above the observer now and every 10 minutes for the next two
     * hours.
     */
    internal fun coverage(
        s: List<Sgp4>, m: IntArray, lat: Double, lon: Double
    ): Coverage {
        val obs = DoubleArray(3).also { OrbitMath.geodeticToEcef(lat, lon, 0.0, it) }
        val pos = DoubleArray(3); val e = DoubleArray(3)
        val starlinkSats = s.indices.filter { (m[it] and SatCategory.STARLINK.bit) != 0 }.map { s[it] }
        val now = System.currentTimeMillis()
        // Now to 120 min ahead in 10-min steps
        val offsets = (0..12).map { now + it * 10 * 60_000L }
        var visibleNow = 0
        var overZenith = 0
        val times = ArrayList<Pair<Long, Int>>(offsets.size)
        offsets.forEachIndexed { step, t ->
            val gmst = OrbitMath.gmst(t)
            var above = 0
            for (sgp in starlinkSats) {
                if (!sgp.propagate(t, pos, null)) continue
                OrbitMath.temeToEcef(pos, gmst, e)
                val el = OrbitMath.elevationDeg(e, obs, lat, lon)
                // At least 25 degrees counts for the timeline and overZenith; visibleNow uses only
                // the first sample and anything above zero degrees.
                if (el >= 25.0) above++
                if (step == 0 && el > 0) visibleNow++
            }
            if (step == 0) overZenith = above
            times.add(t to above)
        }
        return Coverage(visibleNow, overZenith, times)
    }

    fun setDarkSky(on: Boolean) {
        settings.darkSkyLayer = on
        _ui.update { it.copy(darkSky = on) }
        // The explanation is shown only when the layer is turned on.
        if (on) showMessage(tr(
            "Night lights: bright = light pollution, dark = great stargazing (NASA)",
            "Luces nocturnas: brillante = contaminación lumínica, oscuro = cielo ideal (NASA)"))
    }

    // ---- Satellite of the Day --------------------------------------------
    private fun maybeSatOfDay(force: Boolean = false) {
        // The day stamp is the local date as yyyyMMdd.
        val day = java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US).format(java.util.Date())
        // Skipped, unless forced, when the feature is off or the stored stamp already equals
        // today.
        if (!force && (!settings.satOfDay || prefs.getString("sotd_day", null) == day)) return
        val s = sats; val m = masks
        // Needs consistent, non-empty lists, the same check as the ticker.
        if (s.size != m.size || s.isEmpty()) return
        viewModelScope.launch(Dispatchers.Default) {
            maybeSatOfDay(s, day, this@TrackerViewModel, m)
        }
    }

    // ---- People in space --------------------------------------------------
    fun loadCrew() {
        if (_ui.value.crewLoading) return
        viewModelScope.launch {
            _ui.update { it.copy(crewLoading = true) }
            val crew = crewRepo.aboard()
            // A failed download, null here, keeps the previous crew list.
            _ui.update { it.copy(crew = crew ?: it.crew, crewLoading = false) }
        }
    }

    // ---- Offline map ------------------------------------------------------
    fun downloadOfflineMap() {
        val lat = _ui.value.userLat
        val lon = _ui.value.userLon
        if (lat == null || lon == null) {
            showMessage(tr("Set your location first (target button on the map)", "Primero activa tu ubicación (botón de la mira en el mapa)")); return
        }
        // A non-null progress means a download is running, so a second one is refused.
        if (_ui.value.offlineProgress != null) return
        _ui.update { it.copy(offlineProgress = 0f) }
        OfflineMaps.download(getApplication(), MapLayers.styleUrl(_ui.value.lightMap), lat, lon,
            { p -> _ui.update { it.copy(offlineProgress = p.toFloat()) } },
            { err ->
                if (err == null) {
                    // The save time is recorded only on success.
                    settings.offlineMapAt = System.currentTimeMillis()
                    _ui.update { it.copy(offlineProgress = null, offlineMapAt = settings.offlineMapAt) }
                    showMessage(tr("Offline map saved ✓ - works with no signal", "Mapa sin conexión guardado ✓ - funciona sin señal"))
                } else {
                    _ui.update { it.copy(offlineProgress = null) }
                    showMessage(tr("Offline map failed: ", "Falló el mapa sin conexión: ") + err)
                }
            })
    }

    fun deleteOfflineMap() {
        OfflineMaps.deleteAll(getApplication()) {
            // Reset to zero, the value used when no offline map is saved.
            settings.offlineMapAt = 0L
            _ui.update { it.copy(offlineMapAt = 0L) }
            showMessage(tr("Offline map deleted", "Mapa sin conexión borrado"))
        }
    }

    fun dismissSatOfDay() = _ui.update { it.copy(satOfDay = null) }

    // ---- Space weather ----------------------------------------------------
    fun loadSpaceWeather(force: Boolean = false) {
        if (_ui.value.spaceWeatherLoading) return
        viewModelScope.launch {
            _ui.update { it.copy(spaceWeatherLoading = true) }
            val sw = SpaceWeather(getApplication()).now(force)
            // A null result keeps the previous reading.
            _ui.update { it.copy(spaceWeather = sw ?: it.spaceWeather, spaceWeatherLoading = false) }
        }
    }

    fun setSpaceWeatherAlerts(on: Boolean) {
        settings.spaceWeatherAlerts = on
        _ui.update { it.copy(spaceWeatherAlerts = on) }
    }

    fun setEveningSummary(on: Boolean) {
        settings.eveningSummary = on
        _ui.update { it.copy(eveningSummary = on) }
    }

    // ---- Quiz -------------------------------------------------------------
    fun quizQuestions(n: Int = 10): List<QuizQ> {
        val s = sats
        val m = masks
        if (s.isEmpty() || s.size != m.size) return emptyList()
        val rnd = kotlin.random.Random(System.nanoTime())
        val now = System.currentTimeMillis()
        val pos = DoubleArray(3); val vel = DoubleArray(3)
        val ecef = DoubleArray(3); val geo = DoubleArray(3)
        // categories → sat indices
        val byCat = SatCategory.entries.associateWith { cat ->
            s.indices.filter { SatCategory.primary(m[it]) == cat }
        }.filterValues { it.isNotEmpty() }
        val out = ArrayList<QuizQ>()
        var guard = 0
        while (out.size < n && guard++ < 200) {
            // Each attempt picks one of three question kinds at random.
            when (rnd.nextInt(3)) {
                0 -> { // mystery object → which category?
                    val cat = byCat.keys.random(rnd)
                    val sat = s[byCat.getValue(cat).random(rnd)]
                    if (!sat.propagate(now, pos, vel)) continue
                    OrbitMath.temeToEcef(pos, OrbitMath.gmst(now), ecef)
                    OrbitMath.ecefToGeodetic(ecef, geo)
                    // Up to three wrong categories plus the right one; with fewer categories
                    // loaded there are fewer options.
                    val opts = (byCat.keys - cat).shuffled(rnd).take(3) + cat
                    val shuffled = opts.shuffled(rnd)
                    val (altU, altUnit) = Units.distance(geo[2], _ui.value.imperial)
                    val (spU, spUnit) = Units.speed(OrbitMath.norm(vel), _ui.value.imperial)
                    out.add(QuizQ(
                        tr(
                            "Mystery object: " + altU + " " + altUnit + " up, " + spU + " " + spUnit +
                                ", " + sat.tle.inclinationDeg.toInt() + "° orbit, one lap every " + (1440.0 / sat.tle.meanMotionRevPerDay).toInt() + " min. What is it?",
                            "Objeto misterioso: a " + altU + " " + altUnit + " de altura, " + spU + " " + spUnit +
                                ", órbita de " + sat.tle.inclinationDeg.toInt() + "°, una vuelta cada " + (1440.0 / sat.tle.meanMotionRevPerDay).toInt() + " min. ¿Qué es?"
                        ),
                        shuffled.map { it.label }, shuffled.indexOf(cat),
                        tr("It's ${sat.tle.name}.", "Es ${sat.tle.name}.")
                    ))
                }
                1 -> { // which is a space station?
                    // Without stations loaded, this attempt is skipped.
                    val stations = byCat[SatCategory.STATIONS] ?: continue
                    val others = byCat.filterKeys { it != SatCategory.STATIONS }
                        .values.flatten()
                    if (others.size < 3) continue
                    val correct = s[stations.random(rnd)].tle.name
                    // Names containing DEB or R/B, in any case, are skipped.
                    if (correct.contains("DEB", true) || correct.contains("R/B", true)) continue
                    val distractors = others.shuffled(rnd).take(3).map { s[it].tle.name }
                    val names = (distractors + correct).shuffled(rnd)
                    out.add(QuizQ(
                        tr("Which one is part of a space station (or visits one)?", "¿Cuál es parte de una estación espacial (o la visita)?"),
                        names, names.indexOf(correct), tr("$correct is in the Stations group.", "$correct está en el grupo de Estaciones.")))
                }
                else -> { // orbital period
                    val sat = s[s.indices.random(rnd)]
                    val min = (1440.0 / sat.tle.meanMotionRevPerDay).toInt()
                    // Only periods from 85 to 2000 minutes are asked about.
                    if (min !in 85..2000) continue
                    // For a 96-minute period the candidates are 144, 192, 58, 133 and 288; three
                    // of them join the right answer.
                    val cands = listOf(min * 3 / 2, min * 2, min / 2 + 10, min + 37, min * 3)
                        .filter { abs(it - min) > 10 }
                    val opts = (cands.shuffled(rnd).take(3) + min).shuffled(rnd)
                    out.add(QuizQ(
                        tr("How long does ${sat.tle.name} take to go once around Earth?", "¿Cuánto tarda ${sat.tle.name} en darle una vuelta a la Tierra?"),
                        opts.map { "$it min" }, opts.indexOf(min),
                        tr("Lower = faster: about 90 min near 400 km, 24 h at 35,786 km (geostationary).", "Más bajo = más rápido: unos 90 min cerca de 400 km, 24 h a 35,786 km (geoestacionario).")
                    ))
                }
            }
        }
        return out
    }

    fun quizBest(): Int = prefs.getInt("quiz_best", 0)

    fun finishQuiz(score: Int) {
        val before = unlockedIds()
        // Only a higher score is saved; the save happens before the unlock check so a new best can
        // unlock an achievement.
        if (score > quizBest()) prefs.edit().putInt("quiz_best", score).apply()
        announceUnlocks(before)
    }

    fun setMeteorAlerts(on: Boolean) {
        settings.meteorAlerts = on
        _ui.update { it.copy(meteorAlerts = on) }
    }

    fun setSatOfDayEnabled(on: Boolean) {
        settings.satOfDay = on
        _ui.update { it.copy(satOfDayEnabled = on) }
    }

    fun setNightVision(on: Boolean) {
        settings.nightVision = on
        _ui.update { it.copy(nightVision = on) }
    }

    fun setDeveloperMode(on: Boolean) {
        settings.developerMode = on
        _ui.update { it.copy(developerMode = on) }
    }

    fun loadIssues() {
        if (_ui.value.issuesLoading) return
        viewModelScope.launch {
            _ui.update { it.copy(issuesLoading = true, issuesError = null) }
            try {
                val issues = IssueReports.fetch()
                _ui.update { it.copy(issuesLoading = false, issues = issues) }
            } catch (e: Exception) {
                _ui.update { it.copy(issuesLoading = false, issuesError = e.message ?: e.javaClass.simpleName) }
            }
        }
    }

    /** Time-travel offset in minutes (0 = now, negative = past). */
    fun setTimeOffset(minutes: Int) {
        // Re-ticks at once so the map jumps to the new time without waiting for the ticker.
        _ui.update { it.copy(timeOffsetMin = minutes) }
        tickNow()
    }

    fun setLightMap(light: Boolean) {
        settings.lightMap = light
        _ui.update { it.copy(lightMap = light) }
    }

    fun setTrainAlerts(on: Boolean) {
        settings.trainAlerts = on
        _ui.update { it.copy(trainAlerts = on) }
        val app = getApplication<Application>()
        if (on) {
            TrainAlerts.enable(app)
            // Passes already loaded are scheduled right away.
            _ui.value.trainPasses?.let { TrainAlerts.schedule(app, it) }
        } else {
            TrainAlerts.disable(app)
        }
    }

    /**
     * A single message slot: a newer message replaces one not yet consumed.
     */
    fun showMessage(msg: String) = _ui.update { it.copy(message = msg) }

    fun consumeMessage() = _ui.update { it.copy(message = null) }

    /** The changelog in the app's chosen language (Spanish entries when
     *  available, English otherwise). */
    fun changelogFor(state: UiState): List<com.prirenor.starlinktracker.data.ChangelogEntry> =
        if (AppLang.spanish && state.changelogEs.isNotEmpty())
            /**
             * Each English entry is replaced by the Spanish one with the same version, or kept
             * when there is none.
             */
            state.changelog.map { e -> state.changelogEs.firstOrNull { it.version == e.version } ?: e }
        else state.changelog

    fun dismissWhatsNew() = _ui.update { it.copy(whatsNew = null) }

    /** Check for a newer release; a manual check also reports when there is none. */
    fun checkForUpdates(manual: Boolean) {
        // Only one check runs at a time; finally always clears the flag.
        if (_ui.value.checkingUpdate) return
        viewModelScope.launch {
            _ui.update { it.copy(checkingUpdate = true) }
            try {
                val info = UpdateManager.check()
                _ui.update { it.copy(update = info) }
                // A null result means no newer release was found.
                if (manual && info == null)
                    showMessage(tr("You're on the latest version (v0.2.9)", "Ya tienes la versión más reciente (v0.2.9)"))
            } catch (e: Exception) {
                if (manual) showMessage(tr("Couldn't check for updates: ", "No se pudo buscar actualizaciones: ") + (e.message ?: tr("network error", "error de red")))
            } finally {
                _ui.update { it.copy(checkingUpdate = false) }
            }
        }
    }

    fun dismissUpdate() = _ui.update { it.copy(update = null) }

    /**
     * Last downloaded installer package, kept for this view model's lifetime so a retry can reuse
     * it.
     */
    private var downloadedApk: java.io.File? = null

    /** Download (reusing a previous download) and open the system installer. */
    fun installUpdate() {
        val update = _ui.value.update ?: return
        if (_ui.value.updateBusy) return
        val ctx = getApplication<Application>()
        viewModelScope.launch {
            _ui.update { it.copy(updateBusy = true, updateProgress = 0f) }
            try {
                // Reused only if the file still exists and its name contains "v<versionName>.", so
                // a different version is downloaded again.
                val file = downloadedApk
                    ?.takeIf { it.exists() && it.name.contains("v${update.versionName}.") }
                    ?: UpdateManager.download(ctx, update) { p ->
                        _ui.update { it.copy(updateProgress = p) }
                    }.also { downloadedApk = it }

                // The permission is checked after downloading, so the file is ready when the user
                // returns and taps again.
                if (!UpdateManager.canInstall(ctx)) {
                    // Ask the user to allow installs from this app first.
                    showMessage(tr("Allow \"Install unknown apps\" for Starlink Tracker, then tap Update again", "Permite \"Instalar apps desconocidas\" para Starlink Tracker y vuelve a tocar Actualizar"))
                    UpdateManager.openInstallPermissionSettings(ctx)
                } else {
                    UpdateManager.install(ctx, file)
                    showMessage(tr("Installing v${update.versionName}... the app will close when it's done - just reopen it", "Instalando v${update.versionName}... la app se cerrará al terminar, solo ábrela de nuevo"))
                }
            } catch (e: Exception) {
                showMessage(tr("Update failed: ", "Falló la actualización: ") + (e.message ?: e.javaClass.simpleName))
            } finally {
                // Always clears the busy flag and progress, even after a failure.
                _ui.update { it.copy(updateBusy = false, updateProgress = null) }
            }
        }
    }

    companion object {
        private const val KEY_CATEGORY = "selected_category"
        private const val KEY_LAST_VERSION = "last_seen_version_code"
        /**
         * Pause between ticks in milliseconds.
         */
        private const val TICK_MS = 2_000L
        /**
         * Empty collection used for the track and marker when nothing is selected.
         */
        private const val EMPTY_FC = "{\"type\":\"FeatureCollection\",\"features\":[]}"
        const val SELECTED_TARGET = "selected"

        /**
         * The "body:" prefix keeps these ids apart from "radiant:" ids and SELECTED_TARGET.
         */
        fun bodyTargetId(b: Astro.Body): String = "body:" + b.name

        fun bodyEmoji(b: Astro.Body): String = when (b) {
            Astro.Body.SUN -> "\u2600\uFE0F"
            Astro.Body.MOON -> "\uD83C\uDF19"
            Astro.Body.MERCURY -> "\u263F"
            Astro.Body.VENUS -> "\u2640"
            Astro.Body.MARS -> "\u2642"
            Astro.Body.JUPITER -> "\u2643"
            Astro.Body.SATURN -> "\u2644"
        }

        /** Lower-cases and keeps only letters and digits, for loose name matching. */
        internal fun normalize(t: String): String =
            t.lowercase().filter { it.isLetterOrDigit() }

        /**
         * Rounds to four decimals, about 11 m of latitude, to keep the GeoJSON short: 12.345678
         * becomes 12.3457.
         */
        private fun round4(v: Double) = (v * 10_000).roundToLong() / 10_000.0
    }
}
