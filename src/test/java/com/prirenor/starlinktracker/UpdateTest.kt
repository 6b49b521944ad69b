/*
 * Drives the self-update on a simulated device. After launch the test waits for the update offer
 * and taps Update without install permission, which opens the system settings request and leaves
 * the downloaded APK in the cache. It then grants permission in the package manager shadow and
 * taps again, which hands that same cached file to the installer.
 */
package com.prirenor.starlinktracker

import stubs.DeviceHost
import android.content.Intent
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.util.zip.ZipFile

/** The self-update: the offer after the start, the download and the hand-over to the installer. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class UpdateTest {

    @Test
    fun offeredUpdateDownloadsThenGoesToTheInstaller() {
        val d = DeviceHost.launch()
        // Polls the screen until the offer text appears, with 120 as the limit, because the offer
        // only shows some time after start-up.
        d.until(120) { d.shows("Update available: v0.3.0") }
        val app = d.activity.application

        d.tap("Update")
        d.expect("Allow \"Install unknown apps\"")
        // nextStartedActivity returns the oldest started intent not yet read, so this is the one
        // the first tap launched.
        val allow = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, allow.action)
        assertEquals("package:${app.packageName}", allow.dataString)
        val apk = File(app.cacheDir, "StarlinkTracker-v0.3.0.apk")
        // Opening the file as a zip and finding README.txt shows that the download is a complete
        // archive, not just that some file exists.
        ZipFile(apk).use { assertNotNull(it.getEntry("README.txt")) }

        // Without this grant, the second tap would ask for the permission again instead of
        // installing.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        d.tap("Update")
        d.expect("Installing v0.3.0")
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer gets a content URI under the app's own authority and cache path, not a
        // file path, and the read-grant flag lets it open that URI.
        assertEquals("content://com.prirenor.starlinktracker.files/cache/StarlinkTracker-v0.3.0.apk", install.dataString)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
