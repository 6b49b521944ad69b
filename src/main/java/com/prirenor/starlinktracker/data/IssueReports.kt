/*
 * Fetches the repository's newest issues from the GitHub REST API on the IO dispatcher and maps
 * them to IssueReport values, skipping pull requests and falling back to defaults for missing
 * fields.
 */
package com.prirenor.starlinktracker.data

import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray

object IssueReports {

    /**
     * Strips the prefix and suffix from the releases URL, leaving the "owner/name" path that the
     * API URL needs.
     */
    val repo: String
        get() = "https://github.com/example-dev/StarlinkTracker-Updates/releases"
            .removePrefix("https://github.com/")
            .removeSuffix("/releases")

    suspend fun fetch(): List<IssueReport> = withContext(Dispatchers.IO) {
        val c = URL("https://api.github.com/repos/$repo/issues?state=all&per_page=50&sort=created&direction=desc")
            .openConnection() as HttpURLConnection
        c.connectTimeout = 15000
        c.readTimeout = 15000
        c.setRequestProperty("Accept", "application/vnd.github+json")
        c.setRequestProperty("User-Agent", "StarlinkTracker/0.2.9")
        try {
            // Any status other than 200 throws IllegalStateException to the caller, while finally
            // still disconnects.
            check(c.responseCode == 200) { "GitHub HTTP ${c.responseCode}" }
            val arr = JSONArray(c.inputStream.bufferedReader().use { it.readText() })
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    if (o.has("pull_request")) continue // <-- Z GitHub API: PR-y sú issue
                    add(
                        IssueReport(
                            number = o.getInt("number"),
                            title = o.optString("title"),
                            author = o.optJSONObject("user")?.optString("login") ?: "?",
                            created = runCatching {
                                // A missing or unparseable date becomes 0L, so one bad entry does
                                // not fail the whole list.
                                Instant.parse(o.getString("created_at")).toEpochMilli()
                            }.getOrDefault(0L),
                            open = o.optString("state") == "open",
                            comments = o.optInt("comments"),
                            body = o.optString("body").takeIf { it != "null" } ?: "",
                            url = o.optString("html_url")
                        )
                    )
                }
            }
        } finally {
            c.disconnect()
        }
    }
}
