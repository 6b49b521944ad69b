// Stand-in for the Android device that hosts the app, for running it here: on Robolectric it does
// the host's part and no more. It starts the internet stand-in and sends the app's https requests
// to it, grants the permissions, gives a location and its time zone, a rotation sensor that reads as
// the phone is held, a network that is online and the back camera (CameraStandIn), starts the app's
// process, launches MainActivity by its launcher intent, runs the main looper, and carries out user
// actions on the Compose screens (tap a text, content description or point, pinch, type, scroll,
// back, wait, turn the phone, save a screenshot, print the texts).
package stubs

import android.Manifest
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.platform.ViewRootForTest
import androidx.core.content.FileProvider
import androidx.startup.InitializationProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.prirenor.starlinktracker.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSensor
import java.io.File
import java.time.Duration
import java.util.TimeZone
import android.os.Handler
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.lifecycle.ViewModelProvider
import androidx.startup.AppInitializer
import androidx.work.impl.WorkManagerImpl
import org.robolectric.util.ReflectionHelpers
import kotlin.coroutines.ContinuationInterceptor
import kotlin.math.cos
import kotlin.math.sin
import org.maplibre.android.MapLibre
import org.maplibre.android.offline.OfflineManager

class DeviceHost private constructor(val controller: ActivityController<MainActivity>) {
    val activity: MainActivity get() = controller.get()

    /** Where the phone's camera points, azimuth and elevation in degrees; held upright and still. */
    var facing = 270.0 to 0.0

    companion object {
        /** The sensors that tell how the phone is held. */
        private val ROTATION = listOf(Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_GAME_ROTATION_VECTOR)

        /** Where the device stands: San Juan, Puerto Rico (the app's home sky), and its clock's zone. */
        const val LAT = 18.4655
        const val LON = -66.1057
        const val ZONE = "America/Puerto_Rico"

        /**
         * Each start is a new process of the app, but Robolectric runs them in one JVM, where libraries
         * keep process-wide instances: the view-model factory holding the last start's Application,
         * AndroidX Startup's and WorkManager's instances (the start-up below makes new ones), the map
         * stand-in's, CameraX's provider, FileProvider's paths (each start has a new cache folder),
         * and the dispatch Compose's UI dispatcher had pending when Robolectric emptied the main
         * looper (it would wait for it forever, so nothing would recompose). Put back what a new
         * process has.
         */
        private fun newProcess() {
            ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
            ReflectionHelpers.setStaticField(AppInitializer::class.java, "sInstance", null)
            ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDelegatedInstance", null)
            ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDefaultInstance", null)
            ReflectionHelpers.setStaticField(MapLibre::class.java, "instance", null)
            ReflectionHelpers.setStaticField(OfflineManager::class.java, "instance", null)
            ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
            ProcessCameraProvider.shutdown()
            val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
            val callback = ReflectionHelpers.getField<Any>(ui, "dispatchCallback")
            if (ReflectionHelpers.getField(ui, "scheduledTrampolineDispatch")) {
                ReflectionHelpers.getField<Handler>(ui, "handler").post(callback as Runnable)
            }
            if (ReflectionHelpers.getField(ui, "scheduledFrameDispatch")) {
                ui.choreographer.postFrameCallback(callback as Choreographer.FrameCallback)
            }
        }

        /** Prepares the device (network, permissions, location, sensor) and starts the app's process. */
        fun prepare(): Context {
            newProcess()
            val app = RuntimeEnvironment.getApplication()
            // Frames come at a display's pace; answered at once, a popup's frame requests never let
            // the looper go idle.
            ShadowChoreographer.setPaused(true)
            ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
            // The sandbox clock starts in 1970; the app mixes it with java.time's real clock.
            SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli())
            TimeZone.setDefault(TimeZone.getTimeZone(ZONE))
            StandInUrls.install(InternetStandIn.start())
            // Android creates the manifest's content providers at process start; Robolectric doesn't.
            // This one starts WorkManager, as on a device.
            Robolectric.setupContentProvider(InitializationProvider::class.java, app.packageName + ".androidx-startup")
            online()
            shadowOf(app).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA,
            )
            val lm = app.getSystemService(LocationManager::class.java)
            for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER)) {
                shadowOf(lm).setProviderEnabled(p, true)
                shadowOf(lm).setLastKnownLocation(p, Location(p).apply {
                    latitude = LAT; longitude = LON; accuracy = 10f; time = System.currentTimeMillis()
                })
            }
            CameraStandIn.install()
            val sm = app.getSystemService(SensorManager::class.java)
            for (type in ROTATION) {
                shadowOf(sm).addSensor(ShadowSensor.newInstance(type))
            }
            // Then the process's Application starts, with whatever an earlier run saved.
            (app as Application).onCreate()
            return app
        }

        /** Tells the network listeners (WorkManager's among them) that the device is online. */
        private fun online() {
            val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
            val caps = ShadowNetworkCapabilities.newInstance()
            for (c in listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED,
                NetworkCapabilities.NET_CAPABILITY_TRUSTED, NetworkCapabilities.NET_CAPABILITY_NOT_VPN, NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                shadowOf(caps).addCapability(c)
            }
            shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
        }

        /** Launches the app as the launcher does (with the `open_sky` extra when given). */
        fun launch(openSky: String? = null): DeviceHost {
            val app = prepare()
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            openSky?.let { intent.putExtra(MainActivity.EXTRA_OPEN_SKY, it) }
            return DeviceHost(Robolectric.buildActivity(MainActivity::class.java, intent).setup())
        }
    }

    /**
     * Sends the rotation sensors five readings (a phone's game rate) for [facing]: the quaternion of
     * the camera turned from north by the azimuth and tilted up by the elevation.
     */
    private fun sense() {
        val sm = activity.application.getSystemService(SensorManager::class.java)!!
        val (z, x) = Math.toRadians(-facing.first / 2) to Math.toRadians((90 + facing.second) / 2)
        val q = floatArrayOf((cos(z) * sin(x)).toFloat(), (sin(z) * sin(x)).toFloat(), (sin(z) * cos(x)).toFloat(), (cos(z) * cos(x)).toFloat())
        repeat(5) {
            for (type in ROTATION) {
                val sensor = sm.getDefaultSensor(type)!!
                shadowOf(sm).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(sensor).setValues(q.clone()).setTimestamp(System.nanoTime()).build(), sensor)
            }
        }
    }

    /** Runs the main looper for [ms] of app time, letting background work (network) finish too. */
    fun run(ms: Long) {
        var left = ms
        while (left > 0) {
            val step = minOf(left, 100L)
            online()
            sense()
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            // Nothing draws here, and Compose lays out (and composes lazy lists' rows) when it draws.
            roots().flatMap { composeRoots(it) }.forEach { it.measureAndLayoutForTest() }
            left -= step
        }
        // The display then shows a frame (Compose records its graphics layers as it draws).
        display()
    }

    /** The window roots, the activity's first and dialogs and popups after it. */
    private fun roots(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val inst = global.getMethod("getInstance").invoke(null)
        val f = global.getDeclaredField("mViews").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        return (f.get(inst) as List<View>).filter { it.isAttachedToWindow }
    }

    /** The first view of class [cls] in any window (e.g. the map's MapView). */
    fun <T : View> find(cls: Class<T>): T? {
        fun walk(v: View): T? = if (cls.isInstance(v)) cls.cast(v)
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { walk(g.getChildAt(it)) } }
        return roots().firstNotNullOfOrNull { walk(it) }
    }

    private fun composeRoots(v: View): List<ViewRootForTest> = when (v) {
        is ViewRootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { composeRoots(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The semantics nodes of every window, top-most window first. */
    fun nodes(): List<SemanticsNode> {
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { walk(it) }
        // Top-most window first, so a dialog's buttons win over the screen under it.
        return roots().reversed().flatMap { composeRoots(it) }.flatMap { walk(it.semanticsOwner.rootSemanticsNode) }
    }

    private fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            (config.getOrNull(SemanticsProperties.EditableText)?.let { listOf(it.text) } ?: emptyList()) +
            (config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())

    /** Every text and content description on screen, top window first. */
    fun texts(): List<String> = nodes().flatMap { it.texts() }.filter { it.isNotBlank() }

    /** Taps the first node showing [label] (exactly, else as a part), or the clickable that holds it. */
    fun tap(label: String) {
        val all = nodes()
        val hit = all.firstOrNull { n -> n.texts().any { it == label } } ?: all.firstOrNull { n -> n.texts().any { it.contains(label) } }
            ?: error("nothing on screen says \"$label\" in ${texts()}")
        var n: SemanticsNode? = hit
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        val click = n?.config?.getOrNull(SemanticsActions.OnClick)?.action ?: error("\"$label\" can't be tapped")
        click()
        run(300)
    }

    /** Touches the screen with fingers at [points] (pixels), each step a move, then lifts them. */
    private fun touch(vararg points: List<Pair<Float, Float>>) {
        val down = SystemClock.uptimeMillis()
        val props = Array(points.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        fun send(action: Int, step: Int, count: Int) {
            val coords = Array(count) { i -> MotionEvent.PointerCoords().apply { x = points[i][step].first; y = points[i][step].second; pressure = 1f; size = 1f } }
            val e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, props, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)
            activity.window.decorView.dispatchTouchEvent(e)
            e.recycle()
            run(20)
        }
        val last = points[0].lastIndex
        send(MotionEvent.ACTION_DOWN, 0, 1)
        for (i in 1 until points.size) send(MotionEvent.ACTION_POINTER_DOWN or (i shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, i + 1)
        for (step in 1..last) send(MotionEvent.ACTION_MOVE, step, points.size)
        for (i in points.lastIndex downTo 1) send(MotionEvent.ACTION_POINTER_UP or (i shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), last, i + 1)
        send(MotionEvent.ACTION_UP, last, 1)
        run(300)
    }

    /** Taps the screen at [x], [y] dp from its top left (for a control that has no label). */
    fun tapAt(x: Float, y: Float) {
        val dp = activity.resources.displayMetrics.density
        touch(listOf(x * dp to y * dp))
    }

    /** Pinches two fingers about the screen's centre, their spread growing by [factor] (below 1 closes them). */
    fun pinch(factor: Float) {
        val root = activity.window.decorView
        val (cx, cy) = root.width / 2f to root.height / 2f
        val spread = (0..10).map { root.width / 6f * (1 + (factor - 1) * it / 10) }
        touch(spread.map { cx - it to cy }, spread.map { cx + it to cy })
    }

    /** Types [text] into the first text field. */
    fun type(text: String) {
        val field = nodes().firstOrNull { it.config.getOrNull(SemanticsActions.SetText) != null } ?: error("no text field on screen")
        field.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        run(300)
    }

    /** The screen's list: the last node that scrolls vertically. */
    fun list(): SemanticsNode = nodes().last { SemanticsProperties.VerticalScrollAxisRange in it.config && SemanticsActions.ScrollBy in it.config }

    /** Scrolls the screen's list down until [label] shows. */
    fun scrollTo(label: String) {
        repeat(20) {
            if (label in texts()) return
            list().config[SemanticsActions.ScrollBy].action!!(0f, 600f)
            run(300)
        }
    }

    fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        run(1000)
    }

    /** The display's frame: the screen and any dialog over it, composed as the display does. */
    private fun display(): Bitmap? {
        val views = roots().filter { it.width > 0 && it.height > 0 }
        val main = views.firstOrNull() ?: return null
        val bmp = Bitmap.createBitmap(main.width, main.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        for (v in views) {
            val saved = canvas.save()
            canvas.translate((main.width - v.width) / 2f, (main.height - v.height) / 2f)
            // A root that has a layer is composed through its layer's paint (night vision's filter).
            if (v.layerType != View.LAYER_TYPE_NONE) canvas.saveLayer(null, ReflectionHelpers.getField<Paint?>(v, "mLayerPaint"))
            v.draw(canvas)
            canvas.restoreToCount(saved)
        }
        return bmp
    }

    /** Saves the display's frame as a PNG. */
    fun screenshot(file: File) {
        val bmp = display() ?: error("nothing on screen")
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Carries out one script line: tap X | tap X Y | pinch F | type X | scroll X | back | wait MS | face AZ EL | shot FILE | texts. */
    fun exec(line: String) {
        val cmd = line.trim().substringBefore(' ')
        val arg = line.trim().substringAfter(' ', "").trim()
        when (cmd) {
            "", "#" -> Unit
            "tap" -> arg.split(' ').mapNotNull { it.toFloatOrNull() }.takeIf { it.size == 2 }?.let { tapAt(it[0], it[1]) } ?: tap(arg)
            "pinch" -> pinch(arg.toFloat())
            "type" -> type(arg)
            "scroll" -> scrollTo(arg)
            "back" -> back()
            // As long as the app's own clock and the real one both say so: the app waits on both.
            "wait" -> {
                val end = System.nanoTime() + arg.toLong() * 1_000_000
                run(arg.toLong())
                while (System.nanoTime() < end) run(100)
            }
            "face" -> {
                facing = arg.split(' ').let { it[0].toDouble() to it[1].toDouble() }
                run(300)
            }
            "shot" -> screenshot(File(arg)).also { println("saved $arg") }
            "texts" -> println(texts().joinToString("\n", "--- screen ---\n", "\n---"))
            else -> error("unknown action: $line")
        }
    }
}
