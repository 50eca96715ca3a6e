/*
 * Robolectric tests of the camera side of HikariIdManager through its cameraManager. They check
 * which camera opens when the front one is selected before setup, that preview images reach the
 * delegate, that stopCamera closes both image readers at each stage of opening, and that decoding
 * resumes after stopDecode. Each test builds a manager with newManager, calls setup, then starts
 * the preview on a TextureView with a ready surface texture.
 */
package com.zennolor.hikariid.hikariidsdk

import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.ImageReader
import android.os.Looper
import android.view.TextureView
import com.example.hikariid.camerastandin.StandInCamera
import com.example.hikariid.sample.android.Device
import com.example.hikariid.sample.android.stripes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInCamera.CaptureSession::class, StandInCamera.SurfaceImage::class])
class Camera2ManagerTest {
    @get:Rule
    val device = Device()

    private fun HikariIdManager.startPreview(tick: () -> Unit = { device.tick() }) {
        // Giving the TextureView a SurfaceTexture makes it available, so the camera has a surface
        // to draw to.
        cameraManager.startCameraWithPhysicalId(TextureView(device.app).apply { setSurfaceTexture(SurfaceTexture(0)) })
        // The default tick lets the open and session callbacks run; tests pass their own to stop
        // partway.
        tick()
    }

    /**
     * acquireLatestImage throws once the reader is closed, so a failure means closed; on an open
     * reader it returns null or an image that is closed straight away.
     */
    private fun ImageReader.isClosed() = runCatching { acquireLatestImage()?.close() }.isFailure

    @Test
    fun frontCameraSelectedBeforeSetupIsOpened() {
        device.addCamera("1", CameraCharacteristics.LENS_FACING_FRONT)
        val manager = newManager(device)
        manager.selectCamera(CameraType.FRONT)
        manager.setup()
        manager.startPreview()
        // Keeps just the lines starting with "ISO range"; the single expected line names camera 1
        // with no physical ID.
        val opened = ShadowLog.getLogsForTag("Camera2Manager").map { it.msg }.filter { it.startsWith("ISO range") }
        assertEquals(listOf("ISO range is not available for camera 1 / null"), opened)
    }

    @Test
    fun previewImagesReachTheDelegate() {
        StandInCamera.frame = stripes(0x428)
        val manager = newManager(device)
        manager.setup()
        manager.startPreviewImage()
        manager.startPreview()
        assertTrue(manager.events.toString(), "preview" in manager.events)
    }

    @Test
    fun stopCameraReleasesWhatEachStageOfTheCameraHolds() {
        val manager = newManager(device)
        manager.setup()
        val camera = manager.cameraManager
        // Stops the camera, then checks that both readers are closed.
        fun assertReleased(stage: String) {
            camera.stopCamera()
            assertTrue(stage, camera.analysisImageReader.isClosed() && camera.previewImageReader.isClosed())
        }
        // Opened, but the session is not configured yet: that happens on the main looper.
        manager.startPreview { ShadowLooper.getAllLoopers().filter { it != Looper.getMainLooper() }.forEach { shadowOf(it).idle() } }
        assertReleased("stopped before the session")
        // Drains the work left on the main looper before the next start.
        device.tick()
        manager.startPreview()
        assertReleased("stopped while running")
        manager.startPreview()
        // Robolectric's disconnect fires the camera's disconnect callback, which the tick
        // delivers.
        shadowOf(device.app.getSystemService(CameraManager::class.java)).triggerDisconnect()
        device.tick()
        assertReleased("stopped after a disconnect")
    }

    @Test
    fun startDecodeAfterStopDecodeDecodesAgain() {
        StandInCamera.frame = stripes(0x428)
        val manager = newManager(device)
        manager.setup()
        manager.startDecode()
        manager.startPreview()
        // Stopped before any frame is ticked through.
        manager.stopDecode()
        device.tick()
        manager.startDecode()
        // Six ticks give the five frames a detection needs.
        repeat(6) { device.tick() }
        assertTrue(manager.events.toString(), "detected PPM12_428" in manager.events)
    }
}
