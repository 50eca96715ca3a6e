/*
 * Tests of HikariIdManager's results as its delegate sees them. Frames go straight to
 * decoderManager.processFrame, skipping the camera, and a Recorder delegate turns each callback
 * into a line of text so a test compares the whole sequence. They cover progress steps and
 * detection, the reset on a stripeless frame, the 0.99 cap, setup's denial and unsupported-model
 * reports, and the trial end after a refused key.
 */
package com.zennolor.hikariid.hikariidsdk

import android.Manifest
import android.graphics.Bitmap
import android.hardware.camera2.CameraCharacteristics
import android.util.Base64
import com.example.hikariid.sample.android.Device
import com.example.hikariid.sample.android.stripes
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/** Records what a manager tells its delegate, one line an event. */
class Recorder : HikariIdDelegate {
    /**
     * Kept in call order; the strings use Kotlin's default Float formatting, such as "progress
     * 0.2".
     */
    val events = mutableListOf<String>()
    override fun previewImage(bmp: Bitmap) { events += "preview" }
    override fun detected(id: String) { events += "detected $id" }
    override fun updateProgress(progress: Float) { events += "progress $progress" }
    override fun updateDecodeArea(size: Float) { events += "area $size" }
    override fun cameraDenied() { events += "cameraDenied" }
    override fun unsupportedDevice() { events += "unsupportedDevice" }
    override fun trialDidExpire() { events += "trialDidExpire" }
}

/** A manager as the app makes it: the bundled device profiles and a delegate. */
fun newManager(device: Device) = HikariIdManager(device.app).apply {
    delegate = Recorder()
    // Loads the same raw deviceinfo resource the app bundles; the setup test relies on it listing
    // the default model.
    updateDeviceInfo(device.app.resources.openRawResource(com.example.hikariid.sample.android.R.raw.deviceinfo).bufferedReader().readText())
}

/**
 * Throws ClassCastException if the delegate was replaced by something other than a Recorder.
 */
val HikariIdManager.events get() = (delegate as Recorder).events

@RunWith(RobolectricTestRunner::class)
class HikariIdManagerTest {
    @get:Rule
    val device = Device()

    /**
     * Each repetition is one frame, passed with the same numeric arguments every time.
     */
    private fun HikariIdManager.show(frame: ByteArray, times: Int = 1) =
        repeat(times) { decoderManager.processFrame(0, frame, 640, 480, 640, 0.0001f, 400) }

    @Test
    fun fiveStripedFramesReachTheDelegateAsProgressThenTheId() {
        val manager = newManager(device)
        manager.show(stripes(0x428), 5)
        // Each striped frame adds 0.2; the fifth reaches 1.0 and is followed by the detection.
        assertEquals(listOf("progress 0.2", "progress 0.4", "progress 0.6", "progress 0.8", "progress 1.0", "detected PPM12_428"),
            manager.events)
    }

    @Test
    fun frameWithoutStripesResetsProgress() {
        val manager = newManager(device)
        manager.show(stripes(0x432), 2)
        // A uniform frame of value 120 resets progress to 0.0, and the next striped frame starts
        // again at 0.2.
        manager.show(ByteArray(640 * 480) { 120 })
        manager.show(stripes(0x432))
        assertEquals(listOf("progress 0.2", "progress 0.4", "progress 0.0", "progress 0.2"), manager.events)
    }

    @Test
    fun fullProgressShowsAs099UntilDetected() {
        val manager = newManager(device)
        // A state-1 result, code being read, at full progress reaches the delegate as 0.99.
        manager.decoderManager.decoderCallback!!.onDetectionResult(1, 1f, 12, 0x428, 0, 320, 240)
        assertEquals(listOf("progress 0.99"), manager.events)
    }

    @Test
    fun setupReportsUnsupportedModelsAndMissingPermission() {
        val manager = newManager(device)
        manager.setup()
        // The default model with the grant reports nothing.
        assertEquals(emptyList<String>(), manager.events)

        shadowOf(device.app).denyPermissions(Manifest.permission.CAMERA)
        manager.setup()
        ShadowBuild.setModel("Unlisted Phone")
        manager.setup()
        // With the grant still denied, the unlisted model yields unsupportedDevice alone, so that
        // report takes precedence over cameraDenied.
        assertEquals(listOf("cameraDenied", "unsupportedDevice"), manager.events)
    }

    @Test
    fun refusedKeyLeavesTheTrialWhoseEndDropsResultsAndExpiresOnce() {
        val manager = newManager(device)
        manager.setLicenseKey(Base64.encodeToString(ByteArray(300) { it.toByte() }, Base64.DEFAULT))
        // The key is refused, so the status stays None and the trial applies.
        assertEquals(LicenseStatus.None, LicenseManager.getStatus())
        manager.show(stripes(0x428))
        // Within the trial the frame is still decoded.
        assertEquals(listOf("progress 0.2"), manager.events)

        device.afterTrial { manager.show(stripes(0x428), 4) }
        // Four frames after the trial bring a single trialDidExpire and no progress.
        assertEquals(listOf("progress 0.2", "trialDidExpire"), manager.events)
    }
}
