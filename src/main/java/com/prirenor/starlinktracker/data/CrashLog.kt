package com.prirenor.starlinktracker.data

import android.content.Context
import android.os.Build
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Captures uncaught exceptions to a local file and marks a crash as pending,
 * then hands the exception on to the previous handler.
 */
object CrashLog {

    private const val FILE = "last_crash.txt"
    private const val PREFS = "crash"
    private const val KEY_PENDING = "pending"

    fun install(context: Context) {
        val app = context.applicationContext
        // Captured before being replaced, so the earlier handler still receives every crash.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching {
                val trace = StringWriter().also { error.printStackTrace(PrintWriter(it)) }
                // Overwrites the file, so only the most recent crash is kept.
                File(app.filesDir, FILE).writeText(buildString {
                    appendLine("Time: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(Date())}")
                    appendLine(deviceInfo())
                    appendLine("Thread: ${thread.name}")
                    appendLine()
                    // The trace is capped at 12,000 characters.
                    append(trace.toString().take(12_000))
                })
                // commit() writes synchronously, before the process goes down.
                app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putBoolean(KEY_PENDING, true).commit()
            }
            // Runs even when saving failed, because runCatching swallows those errors. With no
            // previous handler, nothing further happens.
            previous?.uncaughtException(thread, error)
        }
    }

    /** App version + device line included in every saved crash so reports carry their own context. */
    fun deviceInfo(): String =
        "Starlink Tracker v0.2.9 (build 210)\n" +
        "${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"

    fun read(context: Context): String? =
        File(context.filesDir, FILE).takeIf { it.exists() }?.readText()

    fun isPending(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_PENDING, false)

    /**
     * apply() is asynchronous, unlike the commit() used while crashing.
     */
    fun clearPending(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_PENDING, false).apply()
    }

    fun delete(context: Context) {
        File(context.filesDir, FILE).delete()
        // Clears the flag even when there was no file to delete.
        clearPending(context)
    }
}
