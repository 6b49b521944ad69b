package com.prirenor.starlinktracker.update

/** A newer release than the running one: its version name and where its APK is. */
data class UpdateInfo(
    val versionName: String,
    val apkUrl: String,
)
