package com.prirenor.starlinktracker.data

import android.content.Context

/** Reads the bundled changelog assets (`CHANGELOG.md` English / `CHANGELOG.es.md` Spanish). */
object Changelog {

    /** Load and parse the changelog bundled with this build; empty list if it can't be read. */
    fun load(context: Context, spanish: Boolean = false): List<ChangelogEntry> {
        // A missing asset or a failed read gives an empty list instead of an error.
        val text = runCatching {
            context.assets.open(if (spanish) "CHANGELOG.es.md" else "CHANGELOG.md")
                .bufferedReader().use { it.readText() }
        }.getOrDefault(null) ?: return emptyList()
        return parse(text)
    }

    /**
     * Parse a Keep a Changelog file. Expects entries of the form
     * `## [X.Y.Z] - date` followed by `- bullet` lines. Lines before the
     * first version heading (the intro) are ignored.
     */
    fun parse(text: String): List<ChangelogEntry> {
        val entries = mutableListOf<ChangelogEntry>()
        var version: String? = null
        var date = ""
        var items = mutableListOf<String>()

        // Adds an entry only after a version heading has been seen. It runs at each new heading
        // and after the last line, so the final entry is kept.
        fun flush() {
            val v = version
            if (v != null) entries += ChangelogEntry(v, date, items.toList())
        }

        for (raw in text.lines()) {
            val line = raw.trim()
            when {
                line.startsWith("## [") -> {
                    flush()
                    version = line.substringAfter("## [").substringBefore("]").trim()
                    // "## [0.2.9] - notes" gives version "0.2.9" and date "notes". A heading with
                    // no "]" leaves the date empty.
                    date = line.substringAfter("]", "").trim().trimStart('-', ' ').trim()
                    items = mutableListOf()
                }
                version == null -> Unit // preamble before the first release
                line.startsWith("- ") || line.startsWith("* ") ->
                    items += line.substring(2).trim()
                // Other non-blank lines count as items, but sub-headings such as "### Added" are
                // dropped.
                line.isNotEmpty() && !line.startsWith("#") ->
                    items += line
            }
        }
        flush()
        return entries
    }
}
