/*
 * A JUnit rule that prepares the Robolectric phone before each test. It sets the Build model and,
 * if asked, grants the camera. It gives media info so players can be prepared, captures the
 * created player in sound and adds camera "0". Tests then add cameras with addCamera, advance time
 * and drain loopers with tick, and run code past the trial with afterTrial.
 */
package com.example.hikariid.sample.android

import android.Manifest
import android.app.Application
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaPlayer
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.zennolor.hikariid.hikariidsdk.LicenseManager
import java.time.Duration
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.util.DataSource

/** The phone under test: its model, the camera permission and a back camera "0". */
class Device(private val model: String = "Pixel 7", private val cameraGranted: Boolean = true) : ExternalResource() {
    /**
     * Read from ApplicationProvider on each access.
     */
    val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * The most recently created MediaPlayer; null until one is created.
     */
    var sound: MediaPlayer? = null

    override fun before() {
        ShadowBuild.setModel(model)
        if (cameraGranted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Gives every data source a 100 000 ms duration and no preparation delay, so players made
        // during a test can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(100_000, 0) }
        // Keeps the last player created so tests can check isPlaying.
        ShadowMediaPlayer.setCreateListener { player, _ -> sound = player }
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK)
    }

    fun addCamera(id: String, facing: Int, physicalIds: String? = null) {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        // A plain camera is marked backward compatible; one given physical IDs is marked a logical
        // multi-camera.
        shadowOf(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, facing)
            set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(
                if (physicalIds == null) CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE
                else CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA))
            physicalIds?.let { set(CameraCharacteristics.LOGICAL_MULTI_CAMERA_PHYSICAL_IDS, it.toByteArray()) }
        }
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera(id, characteristics)
    }

    /** Lets one analysis interval pass on every looper: camera, decoder and main. */
    fun tick(ms: Long = 66) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms))
        // Three passes over every looper let work handed from one looper to another also run; the
        // main looper is drained once more at the end.
        repeat(3) { ShadowLooper.getAllLoopers().forEach { shadowOf(it).idle() } }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs [block] with the five-minute trial over, then puts the trial start back. */
    fun afterTrial(block: () -> Unit) {
        // Reads the private trial start by reflection.
        val start = LicenseManager::class.java.getDeclaredField("processStartTime").apply { isAccessible = true }
        val saved = start.getLong(LicenseManager)
        // 300 001 ms puts the start one millisecond more than five minutes before now.
        start.setLong(LicenseManager, System.currentTimeMillis() - 300_001)
        // finally restores the start even when block throws, so later tests keep a fresh trial.
        try { block() } finally { start.setLong(LicenseManager, saved) }
    }
}
