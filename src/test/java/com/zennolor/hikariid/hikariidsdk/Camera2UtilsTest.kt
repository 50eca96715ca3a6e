/*
 * Robolectric tests of the Camera2 helper functions against cameras added to the shadow
 * CameraManager. They cover front and back ID lookup, the listing of logical cameras with their
 * physical ones, preview sizes from the stream configuration map, and the exposure-time range.
 */
package com.zennolor.hikariid.hikariidsdk

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Range
import android.util.Size
import com.example.hikariid.sample.android.Device
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.StreamConfigurationMapBuilder

@RunWith(RobolectricTestRunner::class)
class Camera2UtilsTest {
    @get:Rule
    val device = Device()

    @Test
    fun camerasAreListedWithTheirPhysicalCameras() {
        device.addCamera("1", CameraCharacteristics.LENS_FACING_FRONT)
        // Camera 2 is a logical back camera over physical cameras 3 and 4.
        device.addCamera("2", CameraCharacteristics.LENS_FACING_BACK, physicalIds = "3\u00004\u0000")
        assertEquals("1", getFrontCameraId(device.app))
        // With back cameras 0 and 2, 0 is the one returned.
        assertEquals("0", getBackCameraId(device.app))
        // A plain camera is listed with its own ID as physical ID; a logical one is listed once
        // per physical camera.
        assertEquals(listOf("0/0 Back", "1/1 Front", "2/3 Back", "2/4 Back"),
            getAllLogicalAndPhysicalCameraInfo(device.app).map { "${it.logicalId}/${it.physicalId} ${it.facing}" })
    }

    @Test
    fun previewSizesAndExposureRangeComeFromTheCamera() {
        val characteristics = device.app.getSystemService(CameraManager::class.java)!!.getCameraCharacteristics("0")
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
            StreamConfigurationMapBuilder.newBuilder().addOutputSize(Size(640, 480)).addOutputSize(Size(1920, 1080)).build())
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, Range(10_000L, 500_000_000L))
        assertEquals(setOf(Size(640, 480), Size(1920, 1080)), getSupportedPreviewSizes(device.app, "0")!!.toSet())
        // The range comes back as a Pair of nanosecond bounds.
        assertEquals(Pair(10_000L, 500_000_000L), getExposureTimeRange(device.app, "0"))
    }
}
