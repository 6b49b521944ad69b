// Stand-in for the Android device, for running the app here: the start. It launches the app on
// Robolectric through DeviceHost and follows a short script of user actions, one per line or
// separated by ';', given with -Dscript=<file or actions> (and -DopenSky=<id> for the `open_sky`
// extra). Actions: tap <text or content description>, tap <x> <y> (dp from the top left), pinch
// <factor>, type <text>, scroll <text>, back, wait <ms> (of the app's time and of real time), face
// <azimuth°> <elevation°> (turns the phone; it starts facing west, level), shot <file.png>, texts. E.g.:
//   mvn -q test -Dtest=Device -Dscript="wait 8000; tap Later; tap Not now; tap Starlink trains; shot trains.png"
package stubs

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class Device {
    @Test
    fun start() {
        val script = System.getProperty("script") ?: "wait 8000; texts"
        val lines = File(script).takeIf { it.isFile }?.readLines() ?: script.split(';')
        val device = DeviceHost.launch(System.getProperty("openSky"))
        for (line in lines) device.exec(line)
    }
}
