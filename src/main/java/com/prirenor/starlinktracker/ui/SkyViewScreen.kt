/*
 * Builds the Sky View screen: CameraX shows the back camera behind a Canvas overlay, and the
 * rotation sensors publish a rotation matrix that, with the view size, the saved alignment offsets
 * and the camera zoom, makes a fresh SkyViewProjection whenever the overlay or the aim line reads
 * it. Coroutines keyed on the target and the location refresh the target's positions each second
 * and its path about every 30 s; the Sun, Moon, planets and stars are refreshed every 20 s. The
 * drawing helpers at the end place the horizon, constellations, stars, bodies, target rings, path
 * and an edge arrow through that projection. Photos, video, screenshots, trail photos and the Snap
 * alignment all act on the same preview and on the overlay, which is recorded into a graphics
 * layer.
 */
package com.prirenor.starlinktracker.ui

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.speech.tts.TextToSpeech
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.ZoomState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.lifecycle.awaitInstance
import androidx.camera.video.MediaStoreOutputOptions
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.RecordVoiceOver
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material.icons.rounded.VoiceOverOff
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isUnspecified
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.prirenor.starlinktracker.data.AppLang
import com.prirenor.starlinktracker.data.Settings
import com.prirenor.starlinktracker.data.dir
import com.prirenor.starlinktracker.data.tr
import com.prirenor.starlinktracker.orbit.Astro
import com.prirenor.starlinktracker.orbit.OrbitMath
import com.prirenor.starlinktracker.orbit.Stars
import java.text.DateFormat
import java.util.Date
import kotlin.jvm.internal.Ref
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.tan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The screen's palette, as used below: VHi for text, lines and the centre ring, VLo for secondary
 * text and star labels, VCard for the alignment panel, VAccent for the horizon, the target, its
 * path and the arrow, and VBg behind everything and under screenshots taken without a camera
 * frame.
 */
private val VHi = Color(0xFFEAF1FB)
private val VLo = Color(0xFF9AA8BF)
private val VCard = Color(0xFF111A2B)
private val VAccent = Color(0xFF4FC3F7)
private val VBg = Color(0xFF05080F)

/**
 * Sky View: the camera preview with the sky drawn over it where the phone points, the chosen
 * target (a train, the selection, a station, a body or a meteor radiant, starting on [startId];
 * null or "" starts with none), its path, arrows towards it, photos, video and a trail photo.
 * Without the camera (no permission, or CameraX can't start) the overlay stays on a plain dark
 * background. AppRoot's back handler is off while this is open, so back is handled here.
 */
@Composable
fun SkyViewScreen(model: TrackerViewModel, startId: String?, onBack: () -> Unit) {
    BackHandler { onBack() }
    val ui by model.ui.collectAsStateWithLifecycle()
    val ctx = LocalContext.current
    val view = LocalView.current
    val owner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val settings = remember { Settings(ctx) }

    // The screen stays on, and portrait is held because the projection assumes an upright phone.
    DisposableEffect(Unit) {
        val act = ctx as? Activity
        // Read before portrait is requested, so the value handed on is the orientation that was in
        // force before this screen.
        val previous = act?.requestedOrientation
        view.keepScreenOn = true
        act?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        ScreenOnDisposable(view, act, previous)
    }

    // Orientation: the smoothed rotation matrix, published by the listener on every sample.
    val rotation = remember { mutableStateOf<FloatArray?>(null) }
    // -1 means no accuracy report yet; the calibration hint below shows only for reports
    // 0..SENSOR_STATUS_ACCURACY_LOW, so nothing shows before the first report.
    val compassAccuracy = remember { mutableIntStateOf(-1) }
    // One-element array shared by the sensor listener, the pinch handler and the zoom observer, so
    // a zoom change reaches them without recomposition.
    val zoomForSensor = remember { floatArrayOf(1f) }
    DisposableEffect(Unit) {
        // listOfNotNull below drops any sensor the device lacks, so a phone without one of the
        // three still registers the others.
        val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val grv = sm.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)
        val listener = RotationSensorListener(
            FloatArray(9), Ref.BooleanRef(), grv, Ref.BooleanRef(), Ref.DoubleRef(),
            Ref.BooleanRef().apply { element = true }, FloatArray(9), zoomForSensor, rotation, compassAccuracy,
        )
        // The magnetometer is registered only for its accuracy reports (the calibration hint).
        listOfNotNull(sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), grv, sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD))
            .forEach { sm.registerListener(listener, it, SensorManager.SENSOR_DELAY_GAME) }
        SensorUnregisterDisposable(sm, listener)
    }
    // Seeded from Settings so the alignment survives leaving the screen; setOffsets writes both
    // values back on every change.
    var azOff by remember { mutableFloatStateOf(settings.skyAzOffset) }
    var elOff by remember { mutableFloatStateOf(settings.skyElOffset) }
    fun setOffsets(az: Float, el: Float) {
        azOff = az; elOff = el; settings.skyAzOffset = az; settings.skyElOffset = el
    }

    // Camera. The use cases exist only once CameraX has bound them.
    var hasCam by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
    }
    // Granting the permission flips hasCam, which restarts the camera effect keyed on it and swaps
    // the permission button for the camera controls.
    val askCam = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { hasCam = it }
    val previewView = remember { PreviewView(ctx).apply { scaleType = PreviewView.ScaleType.FILL_CENTER } }
    val camera = remember { mutableStateOf<Camera?>(null) }
    val minZoom = remember { mutableFloatStateOf(1f) }
    val maxZoom = remember { mutableFloatStateOf(1f) }
    var zoom by remember { mutableFloatStateOf(1f) }
    var imageCapture by remember { mutableStateOf<ImageCapture?>(null) }
    var videoCapture by remember { mutableStateOf<VideoCapture<Recorder>?>(null) }
    val recording = remember { mutableStateOf<Recording?>(null) }
    DisposableEffect(Unit) { RecordingDisposable(recording) }
    // Keyed on hasCam, so it runs once permission exists; without it nothing is bound and the
    // overlay draws over VBg.
    LaunchedEffect(hasCam) {
        if (!hasCam) return@LaunchedEffect
        // Binding fails where there is no camera CameraX can drive; the overlay then works alone.
        val provider = runCatching {
            val p = ProcessCameraProvider.awaitInstance(ctx)
            val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
            val still = ImageCapture.Builder().build()
            val video = VideoCapture.withOutput(Recorder.Builder().build())
            // Clears any use cases bound earlier before the preview, still and video ones are
            // bound together to the back camera.
            p.unbindAll()
            val cam = p.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, still, video)
            // The zoom state brings back the ratio pinch zoom asked for, and the camera's limits.
            cam.cameraInfo.zoomState.observe(owner, ObserverAdapter { z ->
                if (z is ZoomState) {
                    // Zoom feeds both the projection (narrower field of view at higher ratios) and
                    // the clamp that setZoom applies to later pinches.
                    zoomForSensor[0] = z.zoomRatio; zoom = z.zoomRatio
                    minZoom.floatValue = z.minZoomRatio; maxZoom.floatValue = z.maxZoomRatio
                }
            })
            camera.value = cam; imageCapture = still; videoCapture = video
            // The provider is returned only when every step succeeded; on failure it is null and
            // the finally block has nothing to unbind.
            p
        }.getOrNull()
        // The camera is bound to the Activity, so it is let go when this screen leaves.
        try { awaitCancellation() } finally {
            camera.value?.cameraInfo?.zoomState?.removeObservers(owner)
            provider?.unbindAll()
        }
    }

    // Targets; trains exist once computed, so they are asked for if nobody has yet.
    LaunchedEffect(Unit) { if (model.ui.value.trainPasses == null) model.refreshTrains() }
    // Rebuilt only when the trains change or another satellite is selected, not on every state
    // update.
    val targets = remember(ui.trainsVersion, ui.selected?.noradId) { model.skyTargets() }
    // Saveable across configuration changes and reset when startId changes; an empty id is treated
    // as no target.
    var targetId by rememberSaveable(startId) { mutableStateOf(startId?.ifEmpty { null }) }
    // Null whenever the chosen id is not among the current targets, which hides the target
    // drawing, the voice guide and the sighting buttons.
    val target = targets.firstOrNull { it.id == targetId }
    val lat = ui.userLat
    val lon = ui.userLon
    var targetPos by remember { mutableStateOf<List<Pair<Double, Double>>>(emptyList()) }
    var path by remember { mutableStateOf<List<Triple<Double, Double, Long>>>(emptyList()) }
    LaunchedEffect(target, lat, lon) {
        // Cleared first, so a new target or location never shows the previous target's markers
        // while the first positions are computed.
        targetPos = emptyList(); path = emptyList()
        if (target == null || lat == null || lon == null) return@LaunchedEffect
        val obs = DoubleArray(3).also { OrbitMath.geodeticToEcef(lat, lon, 0.0, it) }
        val positions = SkyViewTargetPositions(target, lat, lon, DoubleArray(3), DoubleArray(3), obs, DoubleArray(2))
        var tick = 0
        while (isActive) {
            targetPos = withContext(Dispatchers.Default) { positions.positions() }
            // The path of the lead satellite changes slowly, so it is redone every 30 s.
            if (tick++ % 30 == 0) path = withContext(Dispatchers.Default) {
                // Only the first satellite's pass window is drawn; a target without satellites
                // gets an empty path.
                target.sats.firstOrNull()?.let { passWindow(it, obs, lat, lon) }.orEmpty()
            }
            delay(1_000)
        }
    }
    var bodies by remember { mutableStateOf<List<Astro.SkyPos>>(emptyList()) }
    var stars by remember { mutableStateOf<Map<String, Pair<Double, Double>>>(emptyMap()) }
    LaunchedEffect(lat, lon) {
        if (lat == null || lon == null) return@LaunchedEffect
        while (isActive) {
            // Both are computed together off the main thread and assigned together, so bodies and
            // stars always come from the same moment.
            withContext(Dispatchers.Default) { skyPositions(lat, lon) to azElMap(lat, lon) }
                .let { (b, s) -> bodies = b; stars = s }
            delay(20_000)
        }
    }

    // The projection is read only where it is used (drawing, the aim line, buttons), so sensor
    // samples redraw the overlay without recomposing the whole screen.
    var viewSize by remember { mutableStateOf(IntSize.Zero) }
    // A lambda rather than a value: rotation, viewSize, the offsets and zoom are read only when it
    // is called, and it gives null before the first sensor sample or before the box has a width.
    val projection: () -> SkyViewProjection? = {
        rotation.value?.takeIf { viewSize.width > 0 }?.let {
            SkyViewProjection(it, azOff.toDouble(), elOff.toDouble(), viewSize.width.toFloat(), viewSize.height.toFloat(), zoom)
        }
    }
    // Sets the offsets so the sky direction under screen point at becomes aim. Example: the sensor
    // gives az 350° there and the aim is 10°; wrap(10 - 350) = 20, so azOff becomes 20 and
    // centre() then reports (350 + 20) % 360 = 10.
    fun alignAt(p: SkyViewProjection, at: Offset, aim: Pair<Double, Double>) {
        val (az, el) = p.sensorDirection(at)
        setOffsets(wrap(aim.first - az).toFloat(), (aim.second - el).toFloat())
    }

    // Voice guide: every few seconds, the way to turn.
    var voice by remember { mutableStateOf(settings.voiceGuide) }
    // An array holder lets the init callback reach the engine that the constructor call is still
    // creating; the disposable receives the same array.
    val tts = remember { arrayOfNulls<TextToSpeech>(1) }
    DisposableEffect(voice) {
        // The engine exists only while voice is on; turning voice on or off disposes this effect
        // and runs it again.
        if (voice) tts[0] = TextToSpeech(ctx) { if (it == TextToSpeech.SUCCESS) tts[0]?.language = AppLang.locale }
        TtsDisposable(tts)
    }
    LaunchedEffect(voice, target) {
        // voice and target are keys, so changing either cancels this loop and starts a new one; a
        // missing projection or position just skips that turn.
        while (voice && target != null) {
            delay(4_000)
            val p = projection() ?: continue
            val aim = targetPos.firstOrNull() ?: continue
            // QUEUE_FLUSH drops an unfinished earlier hint, so the phrase heard is always the
            // latest direction.
            tts[0]?.speak(turnHint(p.centre(), aim) ?: tr("On target", "En el objetivo"), TextToSpeech.QUEUE_FLUSH, null, "sky")
        }
    }

    // Photos: the last one can be logged with the sighting.
    var lastPhoto by remember { mutableStateOf<Uri?>(null) }
    // Held in state and refreshed after every composition so capture callbacks, which run later,
    // read the current setting and not the one captured when they were created.
    val stamp = remember { mutableStateOf(ui.stampPhotos) }
    SideEffect { stamp.value = ui.stampPhotos }
    val onPhoto: (String, Uri?) -> Unit = { msg, uri -> model.showMessage(msg); if (uri != null) lastPhoto = uri }
    // Trail length in seconds; each tap on it doubles it until it passes 60, then goes back to 10:
    // 20, 40, 80, 10, 20.
    val trailSeconds = remember { mutableIntStateOf(20) }
    // Non-null while a trail photo runs; it drives the countdown hint and blocks a second trail
    // from starting.
    val trailLeft = remember { mutableStateOf<Int?>(null) }
    val layer = rememberGraphicsLayer()
    // The date line is formatted at the moment of the call, so a photo is stamped with its shutter
    // time.
    fun stampLines() = listOfNotNull(
        "Starlink Tracker",
        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, AppLang.locale).format(Date()),
        target?.name,
    )
    fun notReady() = model.showMessage(tr("The camera isn't ready", "La cámara no está lista"))
    fun takePhoto() {
        val still = imageCapture ?: return notReady()
        // Taken at the tap, so the stamp names the target chosen when the shutter was pressed.
        val lines = stampLines()
        still.takePicture(ContextCompat.getMainExecutor(ctx), object : ImageCapture.OnImageCapturedCallback() {
            override fun onCaptureSuccess(image: ImageProxy) {
                // Turned upright, and copied mutable for the stamp.
                val raw = image.toBitmap()
                // Turns the frame by the rotation CameraX reports so the saved photo is upright;
                // the copy is mutable because drawStamp paints into it.
                val turn = Matrix().apply { postRotate(image.imageInfo.rotationDegrees.toFloat()) }
                val bmp = Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, turn, true).copy(Bitmap.Config.ARGB_8888, true)
                // Closed only after the copy, which releases the frame buffer for the next
                // capture.
                image.close()
                scope.launch {
                    val uri = withContext(Dispatchers.IO) {
                        // Stamping and saving both run on the IO dispatcher, off the main thread
                        // the capture callback uses.
                        if (stamp.value) drawStamp(bmp, lines)
                        saveImage(ctx, bmp, mediaName())
                    }
                    onPhoto(if (uri != null) tr("Photo saved to Pictures/StarlinkTracker 📷", "Foto guardada en Pictures/StarlinkTracker 📷")
                        else tr("Couldn't save the photo", "No se pudo guardar la foto"), uri)
                }
            }
            override fun onError(exception: ImageCaptureException) =
                model.showMessage(tr("Couldn't take the photo", "No se pudo tomar la foto"))
        })
    }
    fun screenshot() = scope.launch {
        // The camera frame, or the dark background without one, under the recorded overlay.
        val uri = runCatching {
            // Copies of the recorded overlay and the preview frame; the frame copy is mutable
            // because the overlay is drawn onto it.
            val overlay = layer.toImageBitmap().asAndroidBitmap().copy(Bitmap.Config.ARGB_8888, false)
            val shot = previewView.bitmap?.copy(Bitmap.Config.ARGB_8888, true)
                ?: Bitmap.createBitmap(overlay.width, overlay.height, Bitmap.Config.ARGB_8888).apply { eraseColor(VBg.toArgb()) }
            // Drawn at the origin with no scaling, so the overlay lands on the frame pixel for
            // pixel.
            android.graphics.Canvas(shot).drawBitmap(overlay, 0f, 0f, null)
            withContext(Dispatchers.IO) { saveImage(ctx, shot, mediaName() + "_sky") }
        }.getOrNull()
        onPhoto(if (uri != null) tr("Screenshot saved to Pictures/StarlinkTracker", "Captura guardada en Pictures/StarlinkTracker")
            else tr("Couldn't save the screenshot", "No se pudo guardar la captura"), uri)
    }
    fun toggleVideo() {
        // A running recording is stopped and forgotten, so the same button both starts and stops
        // video.
        recording.value?.let { it.stop(); recording.value = null; return }
        val video = videoCapture ?: return notReady()
        val values = ContentValues().apply {
            put(MediaStore.Video.Media.DISPLAY_NAME, mediaName())
            put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
            // RELATIVE_PATH exists only from Q on; older versions save to the default video
            // location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/StarlinkTracker")
        }
        val out = MediaStoreOutputOptions.Builder(ctx.contentResolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
            .setContentValues(values).build()
        // The Finalize event reports the outcome only once the file is complete or has failed;
        // earlier status events are ignored.
        recording.value = video.output.prepareRecording(ctx, out).start(ContextCompat.getMainExecutor(ctx)) { e ->
            if (e is VideoRecordEvent.Finalize) model.showMessage(
                if (e.hasError()) tr("Couldn't save the video", "No se pudo guardar el video")
                else tr("Video saved to Movies/StarlinkTracker 🎬", "Video guardado en Movies/StarlinkTracker 🎬"))
        }
    }
    fun snap() = scope.launch {
        val p = projection()
        val aim = targetPos.firstOrNull()
        val at = aim?.let { p?.project(it.first, it.second) }
        val frame = previewView.bitmap
        // Alignment needs all four: a projection, the target's position, its point in front of the
        // camera, and a preview frame.
        if (p == null || aim == null || at == null || frame == null) {
            model.showMessage(tr("Point the camera near the target first", "Apunta la cámara cerca del objetivo primero"))
            return@launch
        }
        // Spots up to 1° across: stars, planets, satellites and the Moon, not street lights.
        val maxArea = (PI * (p.f * tan(Math.toRadians(0.5))).pow(2)).toFloat()
        // Example: with f = 1000 px the radius of 0.5° is 1000 × tan 0.5° ≈ 8.7 px, so maxArea ≈
        // 240 pixels; larger spots are passed over.
        val blob = SkyViewBrightBlobSearch(frame, at, p.f, maxArea).search()
        if (blob.isUnspecified) model.showMessage(tr("No bright spot near the target", "No hay un punto brillante cerca del objetivo"))
        else { alignAt(p, blob, aim); model.showMessage(tr("Aligned on the bright spot ✓", "Alineado con el punto brillante ✓")) }
    }

    val measurer = rememberTextMeasurer()
    // Remembered once; it reads zoom through the shared array and the camera and limit states, so
    // it needs no recreation.
    val zoomHandler = remember { SkyViewZoomPointerHandler(zoomForSensor, camera, minZoom, maxZoom) }
    var alignOpen by remember { mutableStateOf(false) }
    CompositionLocalProvider(LocalContentColor provides VHi) {
        // The box size is the view size the projection uses, and the pinch handler sees gestures
        // over the whole screen.
        Box(Modifier.fillMaxSize().background(VBg).onSizeChanged { viewSize = it }.pointerInput(Unit, zoomHandler)) {
            // The preview is added only with permission; without it the Canvas draws straight over
            // VBg.
            if (hasCam) AndroidView({ previewView }, Modifier.fillMaxSize())
            Canvas(Modifier.fillMaxSize().drawWithContent {
                // Recorded into a layer so the screenshot can put the overlay over the camera frame.
                layer.record { this@drawWithContent.drawContent() }
                drawLayer(layer)
            }) {
                // Nothing is drawn until the projection exists, that is before the first sensor
                // sample or layout.
                val p = projection() ?: return@Canvas
                drawSky(p, measurer, stars, bodies)
                if (target != null) drawTarget(p, measurer, target.name, targetPos, path)
                // The centre of the view, which "Align now" puts on the target.
                drawCircle(VHi.copy(alpha = 0.7f), 22.dp.toPx(), Offset(p.cx, p.cy), style = Stroke(1.5.dp.toPx()))
            }

            Column(Modifier.fillMaxWidth().statusBarsPadding().padding(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onBack, content = ComposableSingletonsSkyViewScreen.backIconLambda)
                    Box(Modifier.weight(1f)) {
                        var open by remember { mutableStateOf(false) }
                        TextButton(onClick = { open = true }) {
                            Text((target?.name ?: tr("Choose a target", "Elige un objetivo")) + " ▾",
                                color = VHi, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                            // Choosing an item changes targetId, which restarts the position and
                            // voice loops through their keys.
                            targets.forEach { t ->
                                DropdownMenuItem(text = { Text(t.name) }, onClick = { targetId = t.id; open = false })
                            }
                        }
                    }
                    // Persisted at once, so the next visit starts with the same voice choice.
                    IconButton(onClick = { voice = !voice; settings.voiceGuide = voice }) {
                        Icon(if (voice) Icons.Rounded.RecordVoiceOver else Icons.Rounded.VoiceOverOff, tr("Voice guide", "Guía por voz"))
                    }
                    IconButton(onClick = { screenshot() }, content = ComposableSingletonsSkyViewScreen.screenshotIconLambda)
                    IconButton(onClick = { alignOpen = !alignOpen }, content = ComposableSingletonsSkyViewScreen.alignIconLambda)
                }
                // Gets the lambda, not a projection, so sensor samples recompose only AimLine.
                AimLine(projection, targetPos.firstOrNull())
                if (lat == null || lon == null)
                    Hint(tr("Waiting for your location…", "Esperando tu ubicación…"))
                // SENSOR_STATUS_UNRELIABLE (0) and SENSOR_STATUS_ACCURACY_LOW (1) both show the
                // hint; -1, before any report, does not.
                if (compassAccuracy.intValue in 0..SensorManager.SENSOR_STATUS_ACCURACY_LOW)
                    Hint(tr("The compass needs calibrating: move the phone in a figure 8",
                        "La brújula necesita calibrarse: mueve el celular en forma de 8"))
                trailLeft.value?.let { Hint(tr("✨ Trail: hold still… $it s", "✨ Estela: no te muevas… $it s")) }
            }

            Column(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding().padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                if (alignOpen) Surface(shape = RoundedCornerShape(16.dp), color = VCard.copy(alpha = 0.9f), contentColor = VHi) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(tr("Put the target in the centre and tap Align now, or Snap to align on the bright spot nearest it.",
                            "Pon el objetivo en el centro y toca Alinear ahora, o Ajustar para alinear con el punto brillante más cercano."),
                            color = VLo, style = MaterialTheme.typography.bodySmall)
                        // %+.1f always shows a sign, so an offset of 2.5 reads +2.5° and -1 reads
                        // -1.0°.
                        Text(tr("Correction: azimuth %+.1f° · elevation %+.1f°", "Corrección: azimut %+.1f° · elevación %+.1f°")
                            .format(AppLang.locale, azOff, elOff), style = MaterialTheme.typography.bodySmall)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            FilledTonalButton(onClick = {
                                val p = projection()
                                val aim = targetPos.firstOrNull()
                                if (p != null && aim != null) {
                                    // Aligning at the screen centre makes the centre ring point
                                    // exactly at the target's first position.
                                    alignAt(p, Offset(p.cx, p.cy), aim)
                                    model.showMessage(tr("Aligned ✓", "Alineado ✓"))
                                } else model.showMessage(tr("Choose a target first", "Elige un objetivo primero"))
                            }, content = ComposableSingletonsSkyViewScreen.alignNowLambda)
                            FilledTonalButton(onClick = { snap() }, content = ComposableSingletonsSkyViewScreen.snapLambda)
                            // Resetting also clears the saved offsets, since setOffsets writes to
                            // Settings.
                            TextButton(onClick = { setOffsets(0f, 0f) }, content = ComposableSingletonsSkyViewScreen.resetLambda)
                        }
                    }
                }
                if (target != null) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { model.addSighting(target.name) }) { Text(tr("✓ I saw it!", "✓ ¡Lo vi!")) }
                    lastPhoto?.let { uri ->
                        FilledTonalButton(onClick = { model.addSighting(target.name, uri.toString()); lastPhoto = null }) {
                            Text(tr("📷 Log it", "📷 Registrarlo"))
                        }
                    }
                }
                // The capture row needs the camera permission; without it a single button asks for
                // it instead.
                if (hasCam) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    // A tap on the length cycles it; the sparkle starts the trail photo.
                    TextButton(onClick = { trailSeconds.intValue = if (trailSeconds.intValue >= 60) 10 else trailSeconds.intValue * 2 }) {
                        Text("${trailSeconds.intValue} s", color = VHi)
                    }
                    IconButton(onClick = {
                        if (trailLeft.value == null) scope.launch {
                            SkyViewTrailRecorder(model, previewView, target?.name, onPhoto, trailSeconds, trailLeft, ctx, stamp).record()
                        }
                    }) { Icon(Icons.Rounded.AutoAwesome, tr("Trail photo", "Foto de estela")) }
                    FilledIconButton(onClick = { takePhoto() }, modifier = Modifier.size(64.dp),
                        colors = IconButtonDefaults.filledIconButtonColors(containerColor = Color.White),
                        content = ComposableSingletonsSkyViewScreen.cameraIconLambda)
                    IconButton(onClick = { toggleVideo() }) {
                        // The icon and tint follow recording, which toggleVideo sets and clears.
                        Icon(if (recording.value != null) Icons.Rounded.Stop else Icons.Rounded.Videocam,
                            tr("Record video", "Grabar video"), tint = if (recording.value != null) Color.Red else VHi)
                    }
                } else Button(onClick = { askCam.launch(Manifest.permission.CAMERA) },
                    content = ComposableSingletonsSkyViewScreen.allowCameraLambda)
            }
        }
    }
}

/** Where the view points and which way to turn to the target; recomposes alone on sensor samples. */
@Composable
private fun AimLine(projection: () -> SkyViewProjection?, aim: Pair<Double, Double>?) {
    // Hint returns Unit, so this shows the waiting line and leaves until a projection exists.
    val p = projection() ?: return Hint(tr("Waiting for the motion sensor…", "Esperando el sensor de movimiento…"))
    val (az, el) = p.centre()
    val turn = aim?.let { turnHint(p.centre(), it) ?: tr("On target ✓", "En el objetivo ✓") }
    // Added only when the target's first position has negative elevation.
    val below = aim?.takeIf { it.second < 0 }?.let { tr("below the horizon now", "bajo el horizonte ahora") }
    // Example: pointing north-east and up 30°, with the target 12° to the right, reads "NE 45° ·
    // 30°  ·  Turn right 12°", with dir(45.0) giving the first word.
    Hint(listOfNotNull("${dir(az)} ${az.roundToInt()}° · ${el.roundToInt()}°", turn, below).joinToString("  ·  "))
}

@Composable
private fun Hint(text: String) {
    Text(text, color = VHi, style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp))
}

/** A label beside [at], kept to one line. */
private fun DrawScope.label(measurer: TextMeasurer, text: String, at: Offset, color: Color) {
    // Labels whose anchor lies off the canvas, or within 24 dp of the right or 16 dp of the bottom
    // edge, are skipped rather than clipped.
    if (at.x < 0 || at.y < 0 || at.x > size.width - 24.dp.toPx() || at.y > size.height - 16.dp.toPx()) return
    drawText(measurer, text, at + Offset(6.dp.toPx(), -6.dp.toPx()), TextStyle(color = color, fontSize = 11.sp),
        softWrap = false, overflow = TextOverflow.Visible)
}

/** The horizon with its compass points, the constellations, the bright stars and the Sun, Moon and planets. */
private fun DrawScope.drawSky(
    p: SkyViewProjection, measurer: TextMeasurer,
    stars: Map<String, Pair<Double, Double>>, bodies: List<Astro.SkyPos>,
) {
    // A segment longer than the view's width plus height cannot be a short arc drawn near the
    // view, so line() treats it as stretched.
    val far = size.width + size.height
    fun line(a: Offset?, b: Offset?, color: Color, width: Float) {
        // Points far outside come from directions near 90° off the view, where the pinhole
        // stretches them: such lines are left out.
        if (a != null && b != null && (a - b).getDistance() < far) drawLine(color, a, b, width)
    }
    // 72 segments of 5° along elevation 0; a segment is dropped when either end is behind the
    // camera.
    for (az in 0 until 360 step 5) line(p.project(az.toDouble(), 0.0), p.project(az + 5.0, 0.0), VAccent.copy(alpha = 0.5f), 1.dp.toPx())
    // Eight compass labels at 45° steps on the horizon.
    for (az in 0 until 360 step 45) p.project(az.toDouble(), 0.0)?.let { label(measurer, dir(az.toDouble()), it, VAccent) }
    for (c in Stars.CONSTELLATIONS) {
        for ((a, b) in c.lines) {
            // A line is skipped when either of its stars has no current position in the map.
            val sa = stars[a] ?: continue
            val sb = stars[b] ?: continue
            line(p.project(sa.first, sa.second), p.project(sb.first, sb.second), VHi.copy(alpha = 0.3f), 1.dp.toPx())
        }
        // Each constellation's name sits 14 dp below the first star of its first line, and only
        // while that star is in front of the camera.
        stars[c.lines.first().first]?.let { s -> p.project(s.first, s.second)?.let { label(measurer, tr(c.en, c.es), it + Offset(0f, 14.dp.toPx()), VLo) } }
    }
    for ((name, s) in stars) {
        val at = p.project(s.first, s.second) ?: continue
        val mag = Stars.STARS[name]?.mag ?: 3.0
        // Brighter stars get larger dots: magnitude 0 gives 3.2 dp, 3 or a star missing from STARS
        // gives 1 dp, and -1.5 is clamped to 4 dp.
        drawCircle(Color.White, ((4.0 - mag) * 0.8).coerceIn(1.0, 4.0).dp.toPx(), at)
        // Only stars of magnitude 1 or brighter are named.
        if (mag <= 1.0) label(measurer, name, at, VLo)
    }
    for (b in bodies) {
        val at = p.project(b.azDeg, b.elDeg) ?: continue
        val big = b.body == Astro.Body.SUN || b.body == Astro.Body.MOON
        // The Sun and Moon get 10 dp discs, the planets 5 dp, each in its body colour.
        drawCircle(Color(b.body.argb), (if (big) 10 else 5).dp.toPx(), at)
        label(measurer, tr(b.body.en, b.body.es), at, Color(b.body.argb))
    }
}

/** The target's satellites (or point), its coming path, and an arrow at the edge when it is out of view. */
private fun DrawScope.drawTarget(
    p: SkyViewProjection, measurer: TextMeasurer, name: String,
    positions: List<Pair<Double, Double>>, path: List<Triple<Double, Double, Long>>,
) {
    // The path is joined point to point; a segment with either end behind the camera is left out.
    path.zipWithNext().forEach { (a, b) ->
        val pa = p.project(a.first, a.second)
        val pb = p.project(b.first, b.second)
        if (pa != null && pb != null) drawLine(VAccent.copy(alpha = 0.6f), pa, pb, 2.dp.toPx())
    }
    // Every satellite of the target gets a ring; the first one also decides the label or the
    // arrow.
    positions.forEach { (az, el) -> p.project(az, el)?.let { drawCircle(VAccent, 9.dp.toPx(), it, style = Stroke(2.dp.toPx())) } }
    val (az, el) = positions.firstOrNull() ?: return
    val at = p.project(az, el)
    // project can return points off the canvas, so the label is used only when the point is inside
    // it.
    if (at != null && at.x in 0f..size.width && at.y in 0f..size.height) {
        label(measurer, name, at + Offset(6.dp.toPx(), 0f), VAccent)
        return
    }
    // Out of view: an arrow on the edge, on the line from the centre towards the target.
    val a = p.bearing(az, el)
    val dx = cos(a); val dy = sin(a)
    // Further in from the top and bottom, clear of the controls there.
    val r = min((size.width / 2 - 40.dp.toPx()) / abs(dx).coerceAtLeast(1e-3f),
        (size.height / 2 - 130.dp.toPx()).coerceAtLeast(0f) / abs(dy).coerceAtLeast(1e-3f))
    val c = Offset(p.cx + dx * r, p.cy + dy * r)
    val tip = 24.dp.toPx(); val half = 8.dp.toPx()
    drawPath(Path().apply {
        // The tip points along the bearing; the two base corners lie half a width either side,
        // perpendicular to it.
        moveTo(c.x + dx * tip, c.y + dy * tip)
        lineTo(c.x - dy * half, c.y + dx * half)
        lineTo(c.x + dy * half, c.y - dx * half)
        close()
    }, VAccent)
}
