/*
 * Robolectric tests of the sample app's start-up path in MainActivity. They cover the home button
 * and the camera-permission screen's request, denial, settings and re-request flow. They also
 * cover the screens shown when setup finds a missing grant or an unlisted model, the hearts effect
 * and its particle spawner. The Device rule starts the app without the camera grant, so tests
 * either grant it through the shadow application or answer the request by hand. Requests are read
 * back from the activity's shadow and answered by calling onRequestPermissionsResult directly.
 */
package com.example.hikariid.sample.android

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.provider.Settings
import androidx.activity.compose.setContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Order 0 runs before the compose rule launches MainActivity, so the model, the camera and the
     * missing grant are in place at launch.
     */
    @get:Rule(order = 0)
    val device = Device(cameraGranted = false)

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Null when no request has been made yet.
     */
    private fun requestedPermissions() = shadowOf(compose.activity).lastRequestedPermission?.requestedPermissions?.toList()

    private fun answerCameraRequest(granted: Boolean) {
        val request = shadowOf(compose.activity).lastRequestedPermission
        // Replays the last request's code and permissions with a single result, as the system
        // would deliver it, then lets recomposition settle.
        compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
        compose.waitForIdle()
    }

    /** Waits until one of [texts] shows. */
    private fun waitForText(vararg texts: String) = compose.waitUntil(10_000) {
        // Polls for up to 10 s and passes once any of the texts has a semantics node.
        texts.any { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Passes on either the setup text or the pointing hint, whichever the camera screen shows
     * first.
     */
    private fun waitForCameraScreen() = waitForText("セットアップ中...", "光にカメラを向けてください")

    private fun backToHome(backLabel: String) {
        compose.onNodeWithText(backLabel).performClick()
        // The home button's text confirms the back press returned to the home screen.
        compose.onNodeWithText("カメラ画面へ").assertExists()
    }

    @Test
    fun startShowsHomeAndOpensCameraRoute() {
        // Dumps the unmerged semantics tree to standard output; it asserts nothing.
        println("Home screen:\n" + compose.onRoot(useUnmergedTree = true).printToString())
        compose.onNodeWithText("カメラ画面へ").performClick()
        compose.waitForIdle()
        // Without the grant and before any answer, CameraPermissionScreen's effect launches
        // exactly one CAMERA request.
        assertEquals(listOf(Manifest.permission.CAMERA), requestedPermissions())
    }

    @Test
    fun grantedPermissionOpensTheCameraScreen() {
        // Granted before navigating, the effect takes its granted branch and launches no request.
        shadowOf(device.app).grantPermissions(Manifest.permission.CAMERA)
        compose.onNodeWithText("カメラ画面へ").performClick()
        waitForCameraScreen()
    }

    @Test
    fun deniedPermissionOffersSettingsAndAsksAgain() {
        compose.onNodeWithText("カメラ画面へ").performClick()
        compose.waitForIdle()
        // The denial sets denied, which brings up the settings and request-again buttons.
        answerCameraRequest(granted = false)
        compose.onNodeWithText("設定を開く").performClick()
        val settings = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // Uri.fromParts gives package: followed by the app's package name.
        assertEquals("package:com.example.hikariid.sample.android", settings.dataString)

        val denied = shadowOf(compose.activity).lastRequestedPermission
        compose.onNodeWithText("再度許可をリクエスト").performClick()
        compose.waitForIdle()
        // A different request object proves the button launched a fresh request.
        assertNotSame(denied, shadowOf(compose.activity).lastRequestedPermission)
        assertEquals(listOf(Manifest.permission.CAMERA), requestedPermissions())

        // Granted in the settings, the camera screen opens on the return to the app.
        shadowOf(device.app).grantPermissions(Manifest.permission.CAMERA)
        // Passing back through STARTED to RESUMED replays the return to the app, where the
        // permission state picks up the new grant and the effect keyed on it navigates on.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        waitForCameraScreen()
    }

    @Test
    fun cameraDeniedAtSetupShowsDeniedScreen() {
        // The request is answered "granted", but the permission is gone again before setup() runs.
        compose.onNodeWithText("カメラ画面へ").performClick()
        compose.waitForIdle()
        // Only the launcher hears "granted"; the shadow application still lacks the grant, so the
        // setup check reports the camera as denied.
        answerCameraRequest(granted = true)
        waitForText("カメラが許可されていません")
        backToHome("戻る")
    }

    @Test
    fun unlistedModelShowsUnsupportedScreen() {
        // Set after the Device rule ran, so no profile in the bundled list matches and setup
        // reports the device as unsupported.
        ShadowBuild.setModel("Unlisted Phone")
        shadowOf(device.app).grantPermissions(Manifest.permission.CAMERA)
        compose.onNodeWithText("カメラ画面へ").performClick()
        waitForText("この端末には対応していません")
        backToHome("戻る")
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun heartsRiseIntoView() {
        // Replaces the activity's content with the effect alone, so only hearts can add colour.
        compose.activity.setContent { HeartsEffect() }
        val view = compose.activity.window.decorView
        // Counts non-grey pixels on every second column and row: a pixel counts when its red,
        // green and blue differ, so (200, 50, 50) counts and (128, 128, 128) does not.
        fun coloured(): Int {
            // The NATIVE graphics mode on this test makes view.draw produce real pixels.
            val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
            return (0 until screen.width step 2).sumOf { x ->
                (0 until screen.height step 2).count { y -> screen.getPixel(x, y).let { Color.red(it) != Color.green(it) || Color.green(it) != Color.blue(it) } }
            }
        }
        // Hearts spawn 100 px under the bottom edge, at any size, and rise less than that in 0.2 s.
        repeat(10) { compose.mainClock.advanceTimeBy(20) }
        // Ten 20 ms steps advance the frame clock by 200 ms, too little for any heart to enter the
        // screen.
        assertEquals("hearts above the emitters", 0, coloured())
        // The hearts move with the real clock and spawn on the frame clock, so both run for 3 s.
        repeat(150) { Thread.sleep(20); compose.mainClock.advanceTimeBy(20) }
        // 150 rounds of a 20 ms sleep plus a 20 ms frame-clock step give 3 s on each clock.
        assertTrue("no heart on screen", coloured() > 0)
    }

    @Test
    fun spawnedParticleStartsAtEmitterWithinCommentedRanges() {
        // Fifty draws sample the random ranges rather than relying on a single spawn.
        repeat(50) {
            val particle = spawnParticle(Offset(10f, 570f), Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).asImageBitmap())
            assertEquals(Offset(10f, 570f), particle.position)
            assertTrue(particle.lifetime in 8f..12f)
            assertTrue(particle.alpha in 0.1f..0.3f && particle.baseAlpha == particle.alpha)
            // Keeps the peak opacity, alpha plus its range, at or below full opacity.
            assertTrue(particle.alpha + particle.alphaRange <= 1f)
        }
    }
}
