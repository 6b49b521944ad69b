package com.prirenor.starlinktracker.ui

import com.prirenor.starlinktracker.orbit.Astro

/**
 * Private to this file; rise and set may each be null independently.
 */
private data class BodyInfo(
    val pos: Astro.SkyPos,
    val rise: Long?,
    val set: Long?
)
