/*
 * Suspending loader that ignores its scope and returns MeteorShowers.upcoming for the stored
 * coordinates.
 */
package com.prirenor.starlinktracker.ui

import com.prirenor.starlinktracker.data.MeteorShowers
import com.prirenor.starlinktracker.data.ShowerNight
import kotlinx.coroutines.CoroutineScope

/** Upcoming meteor-shower nights for the given location. */
internal class UpcomingShowersLoader(private val lat: Double?, private val lon: Double?) :
    suspend (CoroutineScope) -> List<ShowerNight> {
    /**
     * A null latitude or longitude is passed on unchanged.
     */
    override suspend fun invoke(scope: CoroutineScope): List<ShowerNight> =
        MeteorShowers.upcoming(lat, lon)
}
