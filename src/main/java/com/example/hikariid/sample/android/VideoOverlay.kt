/*
 * Plays a looping video from a URL into a TextureView and lets the user move, zoom and rotate it.
 * One ExoPlayer is remembered while this composable stays in composition and is released when it
 * leaves. The player's video-size listener feeds an aspect-ratio state that sizes the inner box.
 * Pan, pinch and twist gestures update the offset, scale and Z-rotation states, two sliders set
 * the X and Y tilt, and a graphics layer reads all of them. The player gets a surface, and starts
 * playing, only once the TextureView's texture becomes available.
 */
package com.example.hikariid.sample.android

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.Slider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer

@Composable
fun VideoOverlay(videoUrl: String, modifier: Modifier = Modifier) {
    // Transform states
    val offset = remember { mutableStateOf(Offset.Zero) }
    // Multiplied by each pinch factor, so 1f means no zoom.
    val scale = remember { mutableStateOf(1f) }
    val zRotation = remember { mutableStateOf(0f) }
    val xRotation = remember { mutableStateOf(0f) }
    val yRotation = remember { mutableStateOf(0f) }
    val context = LocalContext.current
    // Holds 16:9 until the player reports its first real video size.
    val videoAspectRatio = remember { mutableStateOf(16f / 9f) }

    // The player is prepared here but draws nothing until a surface is attached in the TextureView
    // listener below.
    val player = remember {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(videoUrl))
            repeatMode = Player.REPEAT_MODE_ONE
            addListener(object : Player.Listener {
                override fun onVideoSizeChanged(videoSize: VideoSize) {
                    val width = videoSize.width
                    val height = videoSize.height
                    if (width > 0 && height > 0) {
                        // The pixel aspect ratio corrects for non-square pixels. For example,
                        // 1440x1080 with a ratio of 4/3 gives 1440 * 1.333 / 1080 ≈ 1.78. Zero
                        // sizes are skipped because they would give a zero or undefined ratio.
                        videoAspectRatio.value = width * videoSize.pixelWidthHeightRatio / height
                    }
                }
            })
            prepare()
        }
    }

    // The Unit key makes this effect run once, so the player is released exactly when the
    // composable leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            player.release()
        }
    }


    Box(modifier = modifier.fillMaxSize()) {
        // The gesture handler is keyed on Unit and never restarts, and it reads the states through
        // .value. Pan is added in pixels, zoom multiplies (two 1.1 pinches give 1.21), and the
        // twist angle in degrees is summed into the Z rotation.
        Box(
            modifier = modifier
                .wrapContentSize()
                .aspectRatio(videoAspectRatio.value)
                .pointerInput(Unit) {
                    // Enable pan/zoom/rotate gestures
                    detectTransformGestures(
                        onGesture = { centroid, pan, gestureZoom, gestureRotate ->
                            offset.value = offset.value + pan
                            scale.value = scale.value * gestureZoom
                            // Two-finger rotation around Z
                            zRotation.value = zRotation.value + gestureRotate
                        }
                    )
                }
                .graphicsLayer {
                    // These states are read inside the layer block, so a change redraws the layer
                    // and does not recompose the content.
                    translationX = offset.value.x
                    translationY = offset.value.y
                    scaleX = scale.value
                    scaleY = scale.value
                    // Pseudo 3D rotations (Z via gesture)
                    rotationZ = zRotation.value
                    // X and Y tilt come only from the sliders, each limited to -45 to 45 degrees.
                    rotationX = xRotation.value
                    rotationY = yRotation.value
                    // Add perspective depth for a nicer 3D effect
                    cameraDistance = 12f * this.density
                }
        ) {
            // The factory runs once to create the view; the listener holds on to the player
            // captured from the enclosing scope.
            AndroidView(
                factory = { ctx: Context ->
                    TextureView(ctx).apply {
                        surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                            // The surface is kept so that the destroy callback can release the
                            // same instance it created.
                            var videoSurface: Surface? = null

                            override fun onSurfaceTextureAvailable(
                                surfaceTexture: SurfaceTexture,
                                width: Int,
                                height: Int
                            ) {
                                val s = Surface(surfaceTexture)
                                videoSurface = s
                                player.setVideoSurface(s)
                                // Playback is requested only after a surface exists, so no frames
                                // are decoded before there is somewhere to draw them.
                                player.playWhenReady = true
                            }

                            // Size changes need no work here, because the player keeps rendering
                            // into the same surface.
                            override fun onSurfaceTextureSizeChanged(
                                surface: SurfaceTexture,
                                width: Int,
                                height: Int
                            ) {
                            }

                            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                                // Detaches and releases the surface before it goes away, and
                                // returning true lets the TextureView release the SurfaceTexture
                                // itself.
                                player.setVideoSurface(null)
                                videoSurface?.release()
                                return true
                            }

                            // Per-frame updates are not needed.
                            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
                        }
                    }
                },
                modifier = Modifier.fillMaxSize()
            )
        }
    }

    // Sliders for the X and Y 3D rotations
     Column(modifier = Modifier.padding(top = 64.dp).fillMaxWidth()) {
         // Drives the X tilt, which the graphics layer reads.
         Slider(
             value = xRotation.value,
             onValueChange = { xRotation.value = it },
             modifier = Modifier.fillMaxWidth(),
             valueRange = -45f..45f
         )
         // Drives the Y tilt, with the same range as the X slider.
         Slider(
             value = yRotation.value,
             onValueChange = { yRotation.value = it },
             modifier = Modifier.fillMaxWidth(),
             valueRange = -45f..45f
         )
    }
}
