/*
 * Shows a live camera preview inside Compose by hosting a TextureView and an overlay ImageView in
 * a FrameLayout, with the camera run by the manager taken from HikariIdManager. The activity is
 * locked to portrait while any preview is in composition, using the file-level counter and saved
 * orientation. The camera is started either from the AndroidView update pass, once the
 * TextureView's surface exists, or on lifecycle resume, and it is stopped on pause, on disposal
 * and when the surface is destroyed. After each start, applyPreviewTransform sets a matrix that
 * keeps the preview's aspect ratio inside the view.
 */
package com.zennolor.hikariid.hikariidsdk

import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.util.Size
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.get
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

// Previews in composition and the orientation the activity had before the first of them locked it.
// Screens that both show a preview overlap while navigating, so only the last one restores it.
private var lockedPreviews = 0
private var orientationBeforeLock: Int? = null

/**
 * Entry point for the preview screen; the remembered textureViewRef is how the lifecycle observer
 * reaches the view that the AndroidView creates.
 */
@Composable
fun Camera2PreviewComposable(hikariIdManager: HikariIdManager) {
    val TAG = "Camera2Preview"
    val CAMERA_LIFECYCLE_TAG = "CameraLifecycle"
    val context = LocalContext.current
    val activity = context as? Activity
    // Keyed on the activity, so a different activity releases the lock on the old one and takes it
    // on the new one; with no activity nothing is locked and, since the saved orientation is then
    // null, nothing is restored.
    DisposableEffect(activity) {
        val currentOrientation = activity?.requestedOrientation
        // Only the first preview to enter composition saves the orientation; later ones would
        // otherwise save the already-locked portrait value.
        if (lockedPreviews++ == 0) orientationBeforeLock = currentOrientation
        MyLog.d(TAG, "Activity requestedOrientation: $currentOrientation")
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // DisplayMetricsを取得
        val displayMetrics = context.resources.displayMetrics
        MyLog.d(TAG, "DisplayMetrics: ${displayMetrics.widthPixels} x ${displayMetrics.heightPixels}")
        MyLog.d(TAG, "DisplayMetrics density: ${displayMetrics.density}")
        MyLog.d(TAG, "DisplayMetrics densityDpi: ${displayMetrics.densityDpi}")
        MyLog.d(TAG, "DisplayMetrics scaledDensity: ${displayMetrics.scaledDensity}")
        MyLog.d(TAG, "DisplayMetrics xdpi: ${displayMetrics.xdpi}")
        MyLog.d(TAG, "DisplayMetrics ydpi: ${displayMetrics.ydpi}")
        // The orientation the activity had before is restored when the last preview leaves
        // composition.
        onDispose { if (--lockedPreviews == 0) orientationBeforeLock?.let { activity?.requestedOrientation = it } }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    val capturedImage = remember { mutableStateOf(false) }
    val capturedImageBitmap = remember { mutableStateOf<Bitmap?>(null) }
    // Remembered without a key, so a later different hikariIdManager argument keeps using the
    // first cameraManager.
    val manager = remember { hikariIdManager.cameraManager } // CameraManager インスタンスを取得
    // Filled in by the AndroidView update block, so it stays null until the view exists and resume
    // events before that start nothing.
    val textureViewRef = remember { mutableStateOf<TextureView?>(null) }
    val cameraIdsList = remember { getAllLogicalAndPhysicalCameraInfo(context) }
    // Handle camera lifecycle events
    DisposableEffect(lifecycleOwner) {
        // Resume reopens the camera on the existing view, and pause releases it, so it is not held
        // while the screen is in the background.
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            MyLog.d(CAMERA_LIFECYCLE_TAG,"Lifecycle event: $event")
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    val textureView = textureViewRef.value
                    if (textureView != null) {
                        MyLog.d(TAG, " Lifecycle.Event.ON_RESUME")
                        manager.startCameraWithPhysicalId(textureView)
                        // Before layout the width or height is zero, which would make the fit
                        // scale zero, so the transform waits for the size callback instead.
                        if (textureView.width > 0 && textureView.height > 0)
                            applyPreviewTransform(textureView, manager.chosenPreviewSize)
                    }
                }
                Lifecycle.Event.ON_PAUSE -> manager.stopCamera()
                else -> {}
            }
        }

        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
        // Stops the camera as well as unregistering, because leaving composition without a pause
        // event would otherwise leave it running.
        onDispose {
            manager.stopCamera()
            lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
        }
    }
    Box(
        contentAlignment = Alignment.TopStart
    ){
    // The factory adds the TextureView first and the ImageView second, and update finds them by
    // those child indices, so the order must not change.
    AndroidView(
        factory = { ctx ->
            FrameLayout(ctx).apply {
                val textureView = TextureView(ctx).apply {
                    layoutParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                }
                addView(textureView)
                val imageView = ImageView(ctx).apply {
                    layoutParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    visibility = View.GONE // 初期状態では非表示
                }
                addView(imageView)
            }
        },
        update = { frameLayout ->
            val textureView = frameLayout[0] as TextureView
            val imageView = frameLayout[1] as ImageView
            textureViewRef.value = textureView
            // キャプチャした写真を表示している場合
            if (capturedImageBitmap.value != null) {
                // A captured bitmap replaces the preview; hiding the TextureView keeps the picture
                // from showing through it.
                imageView.setImageBitmap(capturedImageBitmap.value)
                imageView.visibility = View.VISIBLE
                textureView.visibility = View.GONE

            } else {
                // キャプチャした写真を表示していない場合はプレビューを表示
                imageView.visibility = View.GONE
                textureView.visibility = View.VISIBLE
            }
            // プレビューが利用可能な場合はカメラを開始
            if (textureView.isAvailable) {
                // update runs on every recomposition, so this check is what keeps each pass from
                // opening the camera again.
                if (!manager.cameraActive) { // カメラが動いてない場合のみstartCameraを実行
                    MyLog.d(TAG,"textureView.isAvailable: " +
                            "${textureView.width} x ${textureView.height}")
                    manager.startCameraWithPhysicalId(textureView)
                    applyPreviewTransform(textureView, manager.chosenPreviewSize)
                }
            } else {
                // Only set while the surface is missing; once it exists the branch above starts
                // the camera directly.
                textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                        if (!manager.cameraActive) { // カメラが動いてない場合のみstartCameraを実行
                            MyLog.d(TAG, "SurfaceTexture available: $width x $height")
                            manager.startCameraWithPhysicalId(textureView)
                            applyPreviewTransform(textureView, manager.chosenPreviewSize)
                        }
                    }

                    // The transform is reapplied even when the camera is already running, since
                    // the view's new size changes the scale.
                    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
                        MyLog.d(TAG, "SurfaceTexture size changed: $width x $height")
                        if (!manager.cameraActive) {
                            manager.startCameraWithPhysicalId(textureView)
                        }
                        applyPreviewTransform(textureView, manager.chosenPreviewSize)
                    }

                    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                        MyLog.d(TAG,"SurfaceTexture destroyed")
                        manager.stopCamera()
                        // Returning true lets the TextureView release the SurfaceTexture itself
                        // after the camera has been stopped.
                        return true
                    }

                    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
                }

            }
        }
    )
    // Display a "New Picture" button if an image has been captured
    if (capturedImage.value) {
        // Clearing the bitmap makes the next update pass hide the ImageView and show the preview
        // again.
        NewPictureButton(
            onButtonClicked = {
                capturedImage.value = false
                capturedImageBitmap.value = null
            },
        )
    }
  }
}
/**
 * Returns a new bitmap turned 90 degrees clockwise, so width and height swap; a 4000 x 3000 bitmap
 * becomes 3000 x 4000, and filtering smooths the resampling.
 */
fun Bitmap.rotate(): Bitmap {
    val matrix = Matrix()
    matrix.postRotate(90f) // Rotate 90 degrees
    return Bitmap.createBitmap(this, 0, 0, this.width, this.height, matrix, true)
}

/**
 * Fits the preview buffer into the view at its true aspect ratio, centred. With a 1080 x 2340 view
 * and a 1920 x 1080 preview, the image is 1080 x 1920, the scale is min(1, 1.21875) = 1 and the
 * picture fills (0, 210)-(1080, 2130), leaving bands above and below.
 */
private fun applyPreviewTransform(textureView: TextureView, imageSize:Size) {
    val TAG = "Camera2Preview"

    MyLog.d(TAG, "applyPreviewTransform: ${imageSize.width} x ${imageSize.height}")
    MyLog.d(TAG, "textureView: ${textureView.width} x ${textureView.height}")

    // Used only to pick the image rectangle's orientation; the matrix itself applies no rotation.
    val rotation = textureView.display.rotation
    val degrees = when (rotation) {
        Surface.ROTATION_0 -> 0
        Surface.ROTATION_90 -> 90
        Surface.ROTATION_180 -> 180
        Surface.ROTATION_270 -> 270
        else -> 0
    }

    val viewWidth = textureView.width.toFloat()
    val viewHeight = textureView.height.toFloat()
    val centerX = viewWidth / 2f
    val centerY = viewHeight / 2f

    // Viewの中心に置く前のView自身の大きさ
    val viewRect = RectF(0f, 0f, viewWidth, viewHeight)

    // Width and height are swapped because the preview size is landscape while the view is locked
    // to portrait.
    val imageWidth = imageSize.height.toFloat()
    val imageHeight = imageSize.width.toFloat()

    val scaleX = viewWidth / imageWidth
    val scaleY = viewHeight / imageHeight
    // The smaller scale fits the whole image inside the view.
    val scale = minOf(scaleX, scaleY)

    // Viewの中心に置く前の画像の大きさ
    val imageRect = if (degrees == 90 || degrees == 270) {
        // On a sideways display the rectangle takes the preview size's own orientation again.
        RectF(0f, 0f, imageHeight, imageWidth)
    } else {
        RectF(0f, 0f, imageWidth, imageHeight)
    }

    // Viewの中心に画像がくるようにする。
    imageRect.offset(centerX - imageRect.centerX(), centerY - imageRect.centerY())

    val mx = Matrix()

    // Viewの矩形を画像の矩形に合わせて引き伸ばす
    mx.setRectToRect(viewRect, imageRect, Matrix.ScaleToFit.FILL)
    // Shrinks or grows the image-sized rectangle about the centre to fit the view. For a 540 x 960
    // view with a 1920 x 1080 preview, the scale is 0.5, and the 1080 x 1920 rectangle becomes
    // exactly 540 x 960.
    mx.postScale(scale, scale, centerX, centerY)

    textureView.setTransform(mx)
}
