// Stand-in for the phone's back camera, for running the app here: Robolectric has the camera
// service's classes but no camera behind them. It gives CameraManager a back camera that CameraX can
// drive (its characteristics and stream sizes, and an H.264 encoder for video), and answers the
// capture session as the camera does: every request gets a frame on its targets (the preview's
// surface, a JPEG turned as the request asks, the video encoder's input surface) and a capture
// result. The encoder hands out a token H.264 frame for each, and the muxer writes them into the
// video's file. The scene it films is a plain dark sky with a few bright dots, one of them at the
// centre of the frame. CameraX and the app's camera code run as they are.
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCaptureSession.CaptureCallback
import android.hardware.camera2.CameraCharacteristics.*
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.media.Image
import android.media.ImageReader
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Range
import android.util.Size
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaMuxer
import org.robolectric.shadows.ShadowNativeImageReader
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.shadows.TotalCaptureResultBuilder
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import java.io.ByteArrayOutputStream
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor

object CameraStandIn {
    private const val ENCODER = "stand-in.avc.encoder"

    /** What the camera sees, [w]×[h]: a dark sky, a bright dot at the centre and two more off it. */
    fun scene(w: Int, h: Int): Bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
        val c = Canvas(this)
        c.drawColor(Color.rgb(5, 10, 30))
        val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
        val r = maxOf(2f, minOf(w, h) / 200f)
        c.drawCircle(w / 2f, h / 2f, r, dot)
        c.drawCircle(w / 4f, h / 3f, r, dot)
        c.drawCircle(w * 2 / 3f, h / 5f, r, dot)
    }

    /**
     * Puts the back camera into the camera service and its H.264 encoder into the codec list, and
     * gives the shared storage room for videos (the recorder checks it first).
     */
    fun install() {
        // 64 GB in 4 KB blocks, half of it free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 shl 24, 1 shl 23, 1 shl 23)
        val cm = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)!!
        // Both are kept for the test's process; a later start finds them there.
        if (cm.cameraIdList.isNotEmpty()) return
        val ch = ShadowCameraCharacteristics.newCameraCharacteristics()
        val s = Shadow.extract<ShadowCameraCharacteristics>(ch)
        s.set(LENS_FACING, LENS_FACING_BACK)
        s.set(SENSOR_ORIENTATION, 90)
        s.set(INFO_SUPPORTED_HARDWARE_LEVEL, INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
        s.set(REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
        s.set(SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 1920, 1080))
        s.set(SENSOR_INFO_PIXEL_ARRAY_SIZE, Size(1920, 1080))
        s.set(SENSOR_INFO_TIMESTAMP_SOURCE, SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME)
        s.set(CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30), Range(30, 30)))
        s.set(SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f)
        s.set(FLASH_INFO_AVAILABLE, false)
        val sizes = StreamConfigurationMapBuilder.newBuilder()
        for (size in listOf(Size(1920, 1080), Size(1280, 720), Size(640, 480))) {
            // The HAL's format codes: BLOB (JPEG), IMPLEMENTATION_DEFINED (PRIVATE), YCbCr_420_888.
            for (format in listOf(0x21, 0x22, 0x23)) sizes.addOutputSize(format, size)
        }
        s.set(SCALER_STREAM_CONFIGURATION_MAP, sizes.build())
        shadowOf(cm).addCamera("0", ch)
        val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080)).setIsEncoder(true)
            .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply {
                profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh; level = MediaCodecInfo.CodecProfileLevel.AVCLevel4
            }))
            .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)).build()
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(ENCODER).setIsEncoder(true).setCapabilities(caps).build())
    }
}

/** The camera's capture session: every request gets a frame on its targets and then its result. */
@Implements(CameraCaptureSessionImpl::class, isInAndroidSdk = false)
class CameraSessionStandIn : ShadowCameraCaptureSessionImpl() {
    @RealObject lateinit var session: CameraCaptureSessionImpl
    private val main = Handler(Looper.getMainLooper())
    private var repeating: Runnable? = null
    private var sequence = 0

    private fun deliver(request: CaptureRequest, executor: Executor, callback: CaptureCallback?) {
        val time = SystemClock.elapsedRealtimeNanos()
        val frame = sequence.toLong()
        executor.execute { callback?.onCaptureStarted(session, request, time, frame) }
        for (target in ReflectionHelpers.callInstanceMethod<Collection<Surface>>(request, "getTargets")) {
            JpegReaderStandIn.readers[target]?.takeIf { it.imageFormat == ImageFormat.JPEG }?.let {
                JpegReaderStandIn.take(it, request.get(CaptureRequest.JPEG_ORIENTATION) ?: 0, time)
            }
            PreviewSurfaceStandIn.holders[target]?.film()
            VideoEncoderStandIn.inputs[target]?.frame()
        }
        // CameraX matches a result to its request and frame, and an image to its result by time.
        val result = TotalCaptureResultBuilder.newBuilder().set(CaptureResult.SENSOR_TIMESTAMP, time).setSequenceId(sequence).build()
        ReflectionHelpers.setField(result, "mRequest", request)
        ReflectionHelpers.setField(result, "mFrameNumber", frame)
        val id = sequence++
        executor.execute { callback?.onCaptureCompleted(session, request, result); callback?.onCaptureSequenceCompleted(session, id, frame) }
    }

    private fun onMain(handler: Handler?) = Executor { (handler ?: main).post(it) }

    /** A repeating request (the preview) is answered ten times a second. */
    @Implementation
    override fun setSingleRepeatingRequest(request: CaptureRequest, executor: Executor, callback: CaptureCallback?): Int {
        stopRepeating()
        repeating = object : Runnable {
            override fun run() { deliver(request, executor, callback); main.postDelayed(this, 100) }
        }.also { main.post(it) }
        return sequence
    }

    @Implementation
    override fun setRepeatingRequest(request: CaptureRequest, callback: CaptureCallback?, handler: Handler?) =
        setSingleRepeatingRequest(request, onMain(handler), callback)

    @Implementation
    fun captureBurstRequests(requests: List<CaptureRequest>, executor: Executor, callback: CaptureCallback?): Int {
        requests.forEach { deliver(it, executor, callback) }
        return sequence
    }

    @Implementation
    override fun captureSingleRequest(request: CaptureRequest, executor: Executor, callback: CaptureCallback?) =
        captureBurstRequests(listOf(request), executor, callback)

    @Implementation
    override fun capture(request: CaptureRequest, callback: CaptureCallback?, handler: Handler?) =
        captureBurstRequests(listOf(request), onMain(handler), callback)

    @Implementation
    fun captureBurst(requests: List<CaptureRequest>, callback: CaptureCallback?, handler: Handler?) =
        captureBurstRequests(requests, onMain(handler), callback)

    @Implementation
    fun stopRepeating() {
        repeating?.let { main.removeCallbacks(it) }
        repeating = null
    }

    @Implementation
    fun abortCaptures() = Unit

    @Implementation
    override fun close() {
        stopRepeating()
        super.close()
    }
}

/**
 * Image readers: Robolectric's take only RGBA buffers drawn through a canvas, so the camera's JPEGs
 * are queued here and handed out first.
 */
@Implements(value = ImageReader::class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
class JpegReaderStandIn : ShadowNativeImageReader() {
    // The parent's real object.
    private val reader: ImageReader get() = ReflectionHelpers.getField(this, "realImageReader")
    private val jpegs = ConcurrentLinkedQueue<Image>()

    @ForType(ImageReader::class)
    interface Real {
        @Direct fun acquireNextImage(): Image?
        @Direct fun acquireLatestImage(): Image?
    }

    @Implementation
    override fun getSurface(): Surface = super.getSurface().also { readers[it] = reader }

    @Implementation
    fun acquireNextImage(): Image? = jpegs.poll() ?: reflector(Real::class.java, reader).acquireNextImage()

    @Implementation
    fun acquireLatestImage(): Image? {
        var last: Image? = null
        while (true) {
            val next = jpegs.poll() ?: break
            last?.close()
            last = next
        }
        // A JPEG reader gets the camera's pictures only from here.
        return last ?: if (reader.imageFormat == ImageFormat.JPEG) null else reflector(Real::class.java, reader).acquireLatestImage()
    }

    /** A JPEG in one plane, as the camera hands it over. */
    private class Jpeg(private val w: Int, private val h: Int, bytes: ByteArray, private val time: Long) : Image() {
        private val plane = object : Plane() {
            val bytes: ByteBuffer = ByteBuffer.allocateDirect(bytes.size).put(bytes).also { it.rewind() }
            override fun getRowStride() = 0
            override fun getPixelStride() = 0
            override fun getBuffer() = this.bytes
        }
        override fun getFormat() = ImageFormat.JPEG
        override fun getWidth() = w
        override fun getHeight() = h
        override fun getTimestamp() = time
        override fun getPlanes() = arrayOf<Plane>(plane)
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun close() = Unit
    }

    companion object {
        val readers: MutableMap<Surface, ImageReader> = Collections.synchronizedMap(WeakHashMap())

        /** Takes a picture into [reader]: the scene at the sensor's size, turned by [orientation]. */
        fun take(reader: ImageReader, orientation: Int, time: Long) {
            val frame = CameraStandIn.scene(reader.width, reader.height)
            val turned = Bitmap.createBitmap(frame, 0, 0, frame.width, frame.height, Matrix().apply { postRotate(orientation.toFloat()) }, true)
            val out = ByteArrayOutputStream()
            turned.compress(Bitmap.CompressFormat.JPEG, 90, out)
            Shadow.extract<JpegReaderStandIn>(reader).jpegs.add(Jpeg(reader.width, reader.height, out.toByteArray(), time))
            ShadowNativeImageReader::class.java.getDeclaredMethod("triggerOnImageAvailableCallbacks", ImageReader::class.java)
                .apply { isAccessible = true }.invoke(null, reader)
        }
    }
}

/**
 * The preview's SurfaceView: its holder has a real surface (an RGBA reader's) for the camera to
 * fill, and the view shows the scene once the camera has filmed a frame into it.
 */
@Implements(SurfaceView::class, isInAndroidSdk = false)
class PreviewSurfaceStandIn : ShadowSurfaceView() {
    @RealObject lateinit var view: SurfaceView
    private val holder = Holder()

    inner class Holder : SurfaceHolder {
        private val callbacks = java.util.concurrent.CopyOnWriteArraySet<SurfaceHolder.Callback>()
        private var reader: ImageReader? = null
        @Volatile var frame: Bitmap? = null

        /** A frame comes into the surface: the view shows it from then on (and PixelCopy reads it there). */
        fun film() {
            val r = reader ?: return
            // The sensor's frames are landscape; the display turns them upright (the sensor sits at 90°).
            if (frame == null) frame = CameraStandIn.scene(r.height, r.width)
        }

        override fun addCallback(callback: SurfaceHolder.Callback) { callbacks.add(callback) }
        override fun removeCallback(callback: SurfaceHolder.Callback) { callbacks.remove(callback) }
        override fun isCreating() = false
        @Deprecated("Deprecated in Java") override fun setType(type: Int) = Unit
        override fun setFixedSize(width: Int, height: Int) {
            val r = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 3)
            reader = r
            holders[r.surface] = this
            Handler(Looper.getMainLooper()).post {
                callbacks.forEach { it.surfaceCreated(this); it.surfaceChanged(this, PixelFormat.RGBA_8888, width, height) }
            }
        }
        override fun setSizeFromLayout() = Unit
        override fun setFormat(format: Int) = Unit
        override fun setKeepScreenOn(screenOn: Boolean) = Unit
        override fun lockCanvas(): Canvas? = null
        override fun lockCanvas(dirty: Rect?): Canvas? = null
        override fun unlockCanvasAndPost(canvas: Canvas) = Unit
        override fun getSurfaceFrame() = Rect(0, 0, reader?.width ?: 0, reader?.height ?: 0)
        override fun getSurface(): Surface? = reader?.surface
    }

    @Implementation
    override fun getHolder(): SurfaceHolder = holder

    @Implementation
    override fun draw(canvas: Canvas) = dispatchDraw(canvas)

    // SurfaceView doesn't draw itself, so its parent calls only dispatchDraw.
    @Implementation
    protected fun dispatchDraw(canvas: Canvas) {
        holder.frame?.let { canvas.drawBitmap(it, null, Rect(0, 0, view.width, view.height), null) }
    }

    companion object {
        val holders: MutableMap<Surface, Holder> = Collections.synchronizedMap(WeakHashMap())
    }
}

/**
 * The video encoder: a codec fed through a persistent input surface takes each frame the camera films
 * into that surface and hands it out encoded (after its output format, a key frame first), and ends
 * its output with an empty last buffer once the input ends. Other codecs work as Robolectric's.
 */
@Implements(MediaCodec::class, isInAndroidSdk = false)
class VideoEncoderStandIn : ShadowMediaCodec() {
    @RealObject lateinit var codec: MediaCodec
    private var fromSurface = false
    private var running = false
    private var frames = 0
    // Output buffers handed out and not yet released, by index.
    private val out = ConcurrentHashMap<Int, ByteBuffer>()

    @ForType(MediaCodec::class)
    interface Native {
        fun postEventFromNative(what: Int, arg1: Int, arg2: Int, obj: Any?)
    }

    // A callback event (MediaCodec's EVENT_CALLBACK, 1) of the given kind.
    private fun post(kind: Int, index: Int, obj: Any) = reflector(Native::class.java, codec).postEventFromNative(1, kind, index, obj)

    @Implementation
    fun native_setInputSurface(surface: Surface) {
        fromSurface = true
        inputs[surface] = this
    }

    @Implementation
    override fun native_start() = if (fromSurface) synchronized(this) { running = true; frames = 0; out.clear() } else super.native_start()

    /**
     * The camera filmed a frame into the input surface. An encoder gets it on the monotonic clock (the
     * camera service converts the sensor's time), which is System.nanoTime() for CameraX here.
     */
    @Synchronized
    fun frame() {
        if (!running) return
        if (frames == 0) {
            val f = codec.inputFormat
            // An H.264 stream's parameter sets: NAL units 7 and 8.
            post(OUTPUT_FORMAT, 0, hashMapOf(
                MediaFormat.KEY_MIME to f.getString(MediaFormat.KEY_MIME), MediaFormat.KEY_WIDTH to f.getInteger(MediaFormat.KEY_WIDTH),
                MediaFormat.KEY_HEIGHT to f.getInteger(MediaFormat.KEY_HEIGHT),
                "csd-0" to ByteBuffer.wrap(byteArrayOf(0, 0, 0, 1, 0x67)), "csd-1" to ByteBuffer.wrap(byteArrayOf(0, 0, 0, 1, 0x68)),
            ))
        }
        val key = frames == 0
        // An IDR slice (NAL unit 5) or another slice (1).
        val bytes = byteArrayOf(0, 0, 0, 1, if (key) 0x65 else 0x41, frames.toByte())
        out[frames] = ByteBuffer.allocateDirect(bytes.size).put(bytes).flip()
        val info = MediaCodec.BufferInfo().apply { set(0, bytes.size, System.nanoTime() / 1000, if (key) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0) }
        post(OUTPUT_BUFFER, frames++, info)
    }

    @Implementation
    @Synchronized
    fun signalEndOfInputStream() {
        running = false
        post(OUTPUT_BUFFER, frames++, MediaCodec.BufferInfo().apply { set(0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM) })
    }

    @Implementation
    override fun getBuffer(input: Boolean, index: Int): ByteBuffer? =
        if (fromSurface && !input) out[index] else super.getBuffer(input, index)

    @Implementation
    override fun releaseOutputBuffer(index: Int, render: Boolean) {
        if (fromSurface) out.remove(index) else super.releaseOutputBuffer(index, render)
    }

    companion object {
        // MediaCodec's kinds of callback events.
        private const val OUTPUT_BUFFER = 2
        private const val OUTPUT_FORMAT = 4

        /** The encoders' input surfaces, which the camera films into. */
        val inputs: MutableMap<Surface, VideoEncoderStandIn> = Collections.synchronizedMap(WeakHashMap())

        /** A persistent input surface: a real one (a small RGBA reader's; the camera's frames set their own size). */
        @JvmStatic
        @Implementation
        fun native_createPersistentInputSurface(): Surface =
            (ReflectionHelpers.callConstructor(Class.forName("android.media.MediaCodec\$PersistentSurface")) as Surface)
                .apply { transferFrom(ImageReader.newInstance(1, 1, PixelFormat.RGBA_8888, 2).surface) }
    }
}

/**
 * The media muxer: Robolectric's writes through the descriptor it is given, which the recorder closes
 * once the muxer is set up; the device's muxer keeps a duplicate of it, and so does this one.
 */
@Implements(MediaMuxer::class, isInAndroidSdk = false)
class VideoMuxerStandIn : ShadowMediaMuxer() {
    @RealObject lateinit var muxer: MediaMuxer

    @ForType(MediaMuxer::class)
    interface Real {
        @Direct fun setUpMediaMuxer(fd: FileDescriptor, format: Int)
    }

    @Implementation
    fun setUpMediaMuxer(fd: FileDescriptor, format: Int) = reflector(Real::class.java, muxer)
        .setUpMediaMuxer(FileOutputStream("/dev/fd/" + ReflectionHelpers.getField<Int>(fd, "fd")).fd, format)
}
