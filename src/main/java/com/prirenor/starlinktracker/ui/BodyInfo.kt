package com.prirenor.starlinktracker.ui

import com.prirenor.starlinktracker.orbit.Astro

/**
 * One body's live position with its rise and set times, for the Sky objects screen and its list
 * pieces; rise and set may each be null independently.
 */
internal data class BodyInfo(
    val pos: Astro.SkyPos,
    val rise: Long?,
    val set: Long?
)
