/*
 * Robolectric tests that drive the camera screen end to end with frames set on
 * StandInCamera.frame. They cover opening the camera, fitting the preview, decoding stripe codes,
 * the AR photo and AR video screens opened by 0x428 and 0x432, and the trial-expired screen. The
 * stripes helper builds 12 bands of 40 rows each, bright (200) where the ID's bit is set and dark
 * (50) otherwise. For 0x428, bit 11 is 0 and bit 10 is 1, so the top band is dark and the second
 * bright. Device.tick advances time and drains the loopers so frames flow through.
 */
package com.example.hikariid.sample.android

import android.content.pm.ActivityInfo
import android.graphics.RectF
import android.provider.MediaStore
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.example.hikariid.camerastandin.StandInCamera
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A 640x480 luma frame showing the 12-band stripe code of [id], top band first. */
fun stripes(id: Int) = ByteArray(640 * 480) { i -> if (id shr (11 - i / 640 / 40) and 1 == 1) 200.toByte() else 50 }

/**
 * Installs StandInCamera's shadows for the capture session, surface images and preview texture
 * view; tests choose the frame through StandInCamera.frame.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInCamera.CaptureSession::class, StandInCamera.SurfaceImage::class, StandInCamera.PreviewTextureView::class])
class CameraJobsTest {
    /**
     * Default device: listed model and camera granted, so the camera screen opens without a
     * request.
     */
    @get:Rule(order = 0)
    val device = Device()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Tests take this hint's presence to mean the camera screen is showing and its absence to mean
     * the app moved on.
     */
    private val hint = "光にカメラを向けてください"

    private fun openCamera() {
        // A blank frame holds no stripes, so nothing decodes while the screen opens.
        StandInCamera.frame = ByteArray(640 * 480)
        compose.onNodeWithText("カメラ画面へ").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText(hint).fetchSemanticsNodes().isNotEmpty() }
        device.tick()
    }

    private fun show(frame: ByteArray) {
        StandInCamera.frame = frame
        // Six ticks cover the five frames a detection takes in HikariIdManagerTest, with one to
        // spare.
        repeat(6) { device.tick() }
        compose.waitForIdle()
    }

    private fun backToHome() {
        compose.onNodeWithText("<< 戻る").performClick()
        compose.onNodeWithText("カメラ画面へ").assertExists()
    }

    /**
     * Walks the view tree depth first and collects every TextureView.
     */
    private fun View.textureViews(): List<TextureView> =
        if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).textureViews() } else listOfNotNull(this as? TextureView)

    @Test
    fun cameraScreenFitsThePreviewAndKeepsDecodingAfterAnUnknownId() {
        openCamera()
        val preview = compose.activity.window.decorView.textureViews().single()
        // Maps the view's bounds through its transform to get the rectangle the preview is drawn
        // in.
        val shown = RectF(0f, 0f, preview.width.toFloat(), preview.height.toFloat()).also { preview.getTransform(null).mapRect(it) }
        // Within 1 px, the picture must fit inside the view and fill its width or height, as
        // aspect-fit scaling does; for example, a 3:4 image in a 1000x2000 view shows as
        // 1000x1333.
        assertTrue("$shown in ${preview.width}x${preview.height}", preview.width > 0 &&
            shown.width() <= preview.width + 1 && shown.height() <= preview.height + 1 &&
            (shown.width() >= preview.width - 1 || shown.height() >= preview.height - 1))
        show(stripes(0x123))
        // The sound plays for 0x123, yet the hint stays afterwards, so the camera screen remains
        // and keeps decoding.
        assertTrue("detection sound", device.sound!!.isPlaying)
        // Pausing resets isPlaying so the next assertion sees a new detection.
        device.sound!!.pause()
        compose.onNodeWithText(hint).assertExists()
        show(stripes(0x428))
        assertTrue("decoding again", device.sound!!.isPlaying)
        // 0x428 leaves the camera screen, so the hint is gone.
        compose.onAllNodesWithText(hint).assertCountEquals(0)
        assertEquals("the AR screen's preview keeps the lock", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, compose.activity.requestedOrientation)
        backToHome()
        // Leaving the AR screen releases the portrait lock.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, compose.activity.requestedOrientation)
    }

    @Test
    fun detecting428OpensArPhotoWhoseShutterSavesTheScreen() {
        openCamera()
        show(stripes(0x428))
        assertTrue(device.sound!!.isPlaying)
        compose.onAllNodesWithText(hint).assertCountEquals(0)

        // The shutter is the clickable node that is not the back button.
        val shutter = hasClickAction() and hasText("<< 戻る").not()
        // A manual clock lets the shutter's brief disappearance be observed.
        compose.mainClock.autoAdvance = false
        compose.onNode(shutter).performClick()
        compose.mainClock.advanceTimeBy(50)
        // 50 ms after the press the shutter has left the tree.
        compose.onAllNodes(shutter).assertCountEquals(0)
        // One second of frame clock plus ticks lets the capture finish and the shutter return.
        repeat(10) { compose.mainClock.advanceTimeBy(100); device.tick() }
        compose.onNode(shutter).assertExists()
        // Exactly one insert, into the external images collection, matching what
        // saveBitmapToGallery makes.
        assertEquals(listOf(MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
            shadowOf(compose.activity.contentResolver).insertStatements.map { it.uri })
        // Restored before navigating so the back click settles normally.
        compose.mainClock.autoAdvance = true
        backToHome()
    }

    @Test
    fun detecting432OpensArVideoWhoseSliderTiltsIt() {
        openCamera()
        show(stripes(0x432))
        val sliders = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
        // The AR video screen has two sliders.
        sliders.assertCountEquals(2)
        // The video and the camera preview are the two interop views; the video is the smaller.
        fun videoHeight() = compose.onAllNodes(SemanticsMatcher("interop view") { it.config.toList().isEmpty() })
            .fetchSemanticsNodes().minOf { it.boundsInRoot.height }
        val flat = videoHeight()
        // Setting the first slider to 45 tilts the video, so its on-screen height drops below the
        // flat one.
        sliders[0].performSemanticsAction(SemanticsActions.SetProgress) { it(45f) }
        compose.waitForIdle()
        assertTrue("tilted ${videoHeight()} < $flat", videoHeight() < flat)
        backToHome()
    }

    @Test
    fun resultAfterTheTrialOpensTheTrialExpiredScreen() {
        openCamera()
        // Within afterTrial the next result arrives after the five-minute trial.
        device.afterTrial {
            show(stripes(0x428))
            compose.onNodeWithText("試用期間が終了しました").assertExists()
        }
        // The result after the trial brought the expired screen, not a detection, so no sound
        // played.
        assertFalse("no detection", device.sound!!.isPlaying)
        // The expired screen's back button returns home.
        compose.onNodeWithText("戻る").performClick()
        compose.onNodeWithText("カメラ画面へ").assertExists()
    }
}
