package com.prirenor.starlinktracker.data

/** One released version in the changelog: its number, release date, and bullet lines. */
data class ChangelogEntry(val version: String, val date: String, val items: List<String>)
