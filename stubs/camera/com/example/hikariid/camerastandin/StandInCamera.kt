// Stand-in for the camera device under Robolectric, the host here: Robolectric opens cameras and
// configures sessions, but its captures deliver no frame and its images have no planes. These
// shadows, registered by the tests that need them, complete each capture, hand the luma frame that
// the test or try sets in StandInCamera.frame to the image readers the request targets (a JPEG of
// it on a JPEG reader), and make a TextureView's surface available once attached, as on a device.
// They decode nothing.
package com.example.hikariid.camerastandin

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.media.Image
import android.os.Handler
import android.view.TextureView
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCaptureResult
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.ShadowTextureView
import org.robolectric.shadows.ShadowTotalCaptureResult
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

object StandInCamera {
    /** The luma frame the camera sees, row after row, [frameWidth] bytes a row. */
    var frame = ByteArray(640 * 480)
    var frameWidth = 640

    val shadows = arrayOf(CaptureSession::class, SurfaceImage::class, PreviewTextureView::class)

    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    class CaptureSession : ShadowCameraCaptureSessionImpl() {
        @RealObject lateinit var session: CameraCaptureSession

        @Implementation
        public override fun capture(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
            expose(request)
            val result = ShadowTotalCaptureResult.newTotalCaptureResult()
            Shadow.extract<ShadowCaptureResult>(result).apply {
                set(CaptureResult.SENSOR_EXPOSURE_TIME, request.get(CaptureRequest.SENSOR_EXPOSURE_TIME))
                set(CaptureResult.SENSOR_SENSITIVITY, request.get(CaptureRequest.SENSOR_SENSITIVITY))
            }
            handler?.post { callback?.onCaptureCompleted(session, request, result) }
            // Always returns sequence id 1, while the platform gives each capture a new sequence
            // id.
            return 1
        }

        @Implementation
        public override fun setRepeatingRequest(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
            // Posts one frame and never calls the callback, while the platform repeats the request
            // and reports each capture.
            expose(request)
            return 1
        }

        // One frame on each target: an image reader then has one image to acquire.
        private fun expose(request: CaptureRequest) {
            for (surface in request.targets) surface.unlockCanvasAndPost(surface.lockCanvas(null))
        }
    }

    @Implements(className = "android.media.ImageReader\$SurfaceImage", isInAndroidSdk = false)
    class SurfaceImage : ShadowImageReader.ShadowSurfaceImage() {
        @RealObject lateinit var image: Image

        @Implementation
        fun getPlanes(): Array<Image.Plane> {
            val height = frame.size / frameWidth
            if (image.format == ImageFormat.JPEG) {
                val gray = IntArray(frame.size) { (frame[it].toInt() and 0xFF).let { y -> Color.rgb(y, y, y) } }
                val jpeg = ByteArrayOutputStream().also {
                    Bitmap.createBitmap(gray, frameWidth, height, Bitmap.Config.ARGB_8888)
                        .compress(Bitmap.CompressFormat.JPEG, 90, it)
                }
                return arrayOf(plane(0, 0, jpeg.toByteArray()))
            }
            val chroma = ByteArray(frame.size / 4) { 128.toByte() }
            return arrayOf(plane(frameWidth, 1, frame), plane(frameWidth / 2, 1, chroma), plane(frameWidth / 2, 1, chroma))
        }

        private fun plane(rowStride: Int, pixelStride: Int, bytes: ByteArray): Image.Plane {
            val surfaceImage = Class.forName("android.media.ImageReader\$SurfaceImage")
            return Class.forName("android.media.ImageReader\$SurfaceImage\$SurfacePlane")
                .getDeclaredConstructor(surfaceImage, Int::class.java, Int::class.java, ByteBuffer::class.java)
                .apply { isAccessible = true }
                .newInstance(image, rowStride, pixelStride, ByteBuffer.wrap(bytes)) as Image.Plane
        }
    }

    @Implements(TextureView::class)
    class PreviewTextureView : ShadowTextureView() {
        @RealObject lateinit var view: TextureView

        @Implementation
        protected fun onAttachedToWindow() {
            reflector(TextureViewReflector::class.java, view).onAttachedToWindow()
            view.post {
                if (view.surfaceTexture == null) {
                    val texture = SurfaceTexture(0)
                    view.setSurfaceTexture(texture)
                    view.surfaceTextureListener?.onSurfaceTextureAvailable(texture, view.width, view.height)
                }
            }
        }
    }

    @ForType(TextureView::class)
    interface TextureViewReflector {
        @Direct
        fun onAttachedToWindow()
    }
}
