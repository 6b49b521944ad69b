package com.prirenor.starlinktracker.ui

import android.content.ContentUris
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import com.prirenor.starlinktracker.data.Settings
import com.prirenor.starlinktracker.data.Sightings
import com.prirenor.starlinktracker.expect
import com.prirenor.starlinktracker.launchToSkyObjects
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.DeviceHost

/** Sky View: the target picker, the sensor overlay's turn hints, alignment, logging a sighting, and the camera's photos and Snap. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class SkyViewTest {

    @Test
    fun skyViewGuidesTheTurnToThePickedTargetAlignsAndLogsTheSighting() {
        val d = launchToSkyObjects()
        d.tap("Find in sky")
        d.tap(" ▾")
        d.tap("☀️ Sun")
        assertTrue("☀️ Sun ▾" in d.texts())

        // The phone is held upright facing west; the overlay reads that from the rotation sensor.
        val turn = "  ·  ((Turn (left|right)|Tilt (up|down)) \\d+°|On target ✓).*"
        assertTrue(d.heading(), d.heading().matches(Regex("W 270° · 0°$turn")))

        val settings = Settings(d.activity)
        d.tap("Align")
        d.tap("Align now")
        assertNotEquals(0f, settings.skyAzOffset)
        assertTrue(d.texts().any { "  ·  On target ✓" in it })
        d.tap("Reset")
        assertEquals(0f to 0f, settings.skyAzOffset to settings.skyElOffset)
        assertTrue(d.heading(), d.heading().matches(Regex("W 270° · 0°$turn")))
        // Turned as the hints say, the phone comes onto the Sun.
        d.faceTarget()
        assertTrue(d.heading(), "  ·  On target ✓" in d.heading())

        d.tap("✓ I saw it!")
        d.back()
        d.back()
        d.tap("Settings")
        d.scrollTo("My sightings")
        d.tap("My sightings")
        d.expect("☀️ Sun")
    }

    private fun DeviceHost.heading() = texts().first { it.contains("°  ·  ") }

    /** Turns the phone as the hints say until it is on the target. */
    private fun DeviceHost.faceTarget() = repeat(4) {
        val hint = Regex("(Turn left|Turn right|Tilt up|Tilt down) (\\d+)°").find(heading()) ?: return
        val deg = hint.groupValues[2].toDouble()
        val (az, el) = facing
        exec(when (hint.groupValues[1]) {
            "Turn left" -> "face ${az - deg} $el"
            "Turn right" -> "face ${az + deg} $el"
            "Tilt up" -> "face $az ${el + deg}"
            else -> "face $az ${el - deg}"
        })
    }

    /** The ids of the media store's items of type [mime], oldest first. */
    private fun DeviceHost.saved(mime: String): List<Long> = activity.contentResolver.query(MediaStore.Files.getContentUri("external"),
        arrayOf(MediaStore.MediaColumns._ID), "${MediaStore.MediaColumns.MIME_TYPE} = ?", arrayOf(mime), null)!!
        .use { c -> List(c.count) { c.moveToPosition(it); c.getLong(0) } }

    /** The picture last saved to the media store, and its bitmap. */
    private fun DeviceHost.newestPicture(): Pair<Uri, Bitmap> {
        val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, saved("image/jpeg").last())
        return uri to activity.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
    }

    @Test
    fun cameraPhotosAndVideoAreSavedThePhotoUprightStampedAndLoggedAndSnapAlignsOnTheBrightSpot() {
        val d = launchToSkyObjects()
        d.tap("Find in sky")
        d.tap(" ▾")
        d.tap("☀️ Sun")
        // The camera starts in real time.
        d.exec("wait 3000")
        d.faceTarget()

        // The shutter has no label: it is the big button at the bottom centre.
        d.tapAt(242f, 843f)
        d.expect("Photo saved to Pictures/StarlinkTracker 📷")
        val (uri, photo) = d.newestPicture()
        assertTrue("${photo.width}x${photo.height}", photo.height > photo.width)
        // The stamp's white text on its band at the bottom left.
        val band = IntArray(photo.width / 2 * photo.height / 10)
        photo.getPixels(band, 0, photo.width / 2, 0, photo.height * 9 / 10, photo.width / 2, photo.height / 10)
        assertTrue(band.count { Color.red(it) > 200 && Color.blue(it) > 200 } > 50)

        d.tap("📷 Log it")
        val sighting = Sightings(d.activity).all().single()
        assertEquals(uri.toString(), sighting.photoUri)
        assertNotNull(loadThumb(d.activity, uri))

        // On target, the camera's bright dot at the centre is the spot; turned away, none is near the target.
        d.tap("Align")
        d.tap("📸 Snap")
        d.expect("Aligned on the bright spot ✓")
        d.tap("Reset")
        d.exec("face ${d.facing.first} ${d.facing.second + 10}")
        d.tap("📸 Snap")
        d.expect("No bright spot near the target")

        // The trail photo, shortened to 10 s, counts down and is saved.
        d.tap("20 s")
        d.tap("40 s")
        d.tap("80 s")
        d.tap("Trail photo")
        d.expect("✨ Trail: hold still…")
        d.expect("Trail photo saved to Pictures/StarlinkTracker ✨")

        // The screenshot puts the overlay over the camera's frame, whose bright dot is at the centre.
        d.tap("Screenshot with overlay")
        d.expect("Screenshot saved to Pictures/StarlinkTracker")
        val shot = d.newestPicture().second
        assertTrue(Color.red(shot.getPixel(shot.width / 2, shot.height / 2)) > 200)

        // A video, recorded and stopped, is saved.
        d.tap("Record video")
        d.exec("wait 1000")
        d.tap("Record video")
        d.expect("Video saved to Movies/StarlinkTracker 🎬")
        assertEquals(1, d.saved("video/mp4").size)

        d.back()
        d.back()
        d.tap("Settings")
        d.scrollTo("My sightings")
        d.tap("My sightings")
        d.expect("1 sightings · 1 with photos")
        val paparazzi = d.texts().dropWhile { it != "Paparazzi" }
        assertEquals("✓", paparazzi[1])
    }
}
