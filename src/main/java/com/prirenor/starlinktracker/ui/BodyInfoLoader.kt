package com.prirenor.starlinktracker.ui

import com.prirenor.starlinktracker.orbit.Astro
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/** Live positions of every [Astro.Body] with their rise/set times. Rise/set is cached and
 *  recomputed at most every 10 minutes; positions are recomputed on every call. */
internal class BodyInfoLoader(
    private val riseAt: Ref.LongRef,
    private val riseSet: Ref.ObjectRef<Map<Astro.Body, Pair<Long?, Long?>>>,
    private val lat: Double,
    private val lon: Double,
) : suspend (CoroutineScope) -> List<BodyInfo> {
    override suspend fun invoke(scope: CoroutineScope): List<BodyInfo> {
        val t = System.currentTimeMillis()
        // The cache lives in the shared refs, so it outlasts this loader. A 600_000 ms gap (10
        // minutes) triggers a recompute for every body.
        if (t - riseAt.element > 600_000L) {
            riseSet.element = Astro.Body.entries.associateWith { Astro.riseSet(it, t, lat, lon) }
            riseAt.element = t
        }
        return Astro.positions(t, lat, lon).map {
            // A body missing from the cached map gets null rise and set times.
            BodyInfo(
                it,
                riseSet.element[it.body]?.first,
                riseSet.element[it.body]?.second,
            )
        }
    }
}
