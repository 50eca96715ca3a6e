package com.zennolor.hikariid.hikariidsdk

import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInCamera.CaptureSession::class, StandInCamera.SurfaceImage::class])
class Camera2ManagerTest {
    @get:Rule
    val device = Device()

    private fun HikariIdManager.startPreview() {
        cameraManager.startCameraWithPhysicalId(TextureView(device.app).apply { setSurfaceTexture(SurfaceTexture(0)) })
        device.tick()
    }

    @Test
    fun frontCameraSelectedBeforeSetupIsOpened() {
        device.addCamera("1", CameraCharacteristics.LENS_FACING_FRONT)
        val manager = newManager(device)
        manager.selectCamera(CameraType.FRONT)
        manager.setup()
        manager.startPreview()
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
}
