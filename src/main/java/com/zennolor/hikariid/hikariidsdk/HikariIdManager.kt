/*
 * Wraps a camera manager and a decoder into one entry point: decoder results pass a license check,
 * then reach the delegate as progress updates and a formatted ID string, while preview bitmaps are
 * forwarded unchanged. setup must run first, checking device support and camera permission before
 * it loads device parameters, and the start and stop methods then toggle analysis and preview on
 * the camera manager. Once the license is no longer operable, decoder results are dropped, and the
 * delegate hears of expiry only once per instance.
 */
package com.zennolor.hikariid.hikariidsdk

import android.content.Context
import android.graphics.Bitmap

open class HikariIdManager(context: Context) {
    var delegate: HikariIdDelegate? = null

    /**
     * Declared before cameraManager because property initializers run in order and the camera
     * manager is built with this decoder.
     */
    internal val decoderManager: HikariIdCoreManager = HikariIdCoreManager(context)

    internal val cameraManager: Camera2Manager = Camera2Manager(context, decoderManager)
    
    private var cameraType = CameraType.REAR

    init {
        // The trial clock in LicenseManager starts at its first use in the process, so creating
        // the first manager starts it unless LicenseManager was used earlier.
        LicenseManager.initialize(context)
        decoderManager.setHikariIdDecoderCallback(object : HikariIdDecoderCallback {
            override fun onDetectionResult(
                detectState: Int,
                progress: Float,
                type: Int,
                id: Long,
                idH: Long,
                zebraX: Int,
                zebraY: Int
            ) {
                if (!licenseCheck()) return

                // detected (2) 以外の場合、進捗 1.0 は 0.99 にする
                if (detectState == 2) {
                    delegate?.updateProgress(progress)
                }
                else if (progress >= 1.0) {
                    delegate?.updateProgress(0.99f)
                }
                else {
                    delegate?.updateProgress(progress)
                }

                if (detectState == 2) {
                    // The hex width is type divided by four, rounded up; type 10 gives the format
                    // PPM%d_%03X, so id 255 becomes PPM10_0FF.
                    val format = "PPM%d_%0" + "${(type + 3) / 4}X"
                    val id_str = String.format(format, type, id)
                    MyLog.d("HikariCallback", "detected! : id=${id_str}($idH)")
                    delegate?.detected(id_str)
                }
            }
        })

        cameraManager.delegate = object : Camera2ManagerDelegate {
            override fun previewImage(bmp: Bitmap){
                delegate?.previewImage(bmp)
            }
        }

    }

    fun setup() {
        
        if (!DeviceInfo.isSupported()) {
            delegate?.unsupportedDevice()
            MyLog.e("HikariIdManager", "Unsupported device")
            return
        }

        if (!cameraManager.checkAuthorization()) {
            delegate?.cameraDenied()
            MyLog.e("HikariIdManager", "Camera permission denied")
            return
        }

        cameraManager.setupDeviceParam(DeviceInfo.getDeviceParamJson())
        // This is applied after the base parameters so the front override is not replaced;
        // selectCamera only takes effect at the next setup call.
        if (cameraType == CameraType.FRONT) {
            cameraManager.updateDeviceParam("front", null, null)
        }

    }

    fun startDecode() {
        cameraManager.setAnalysisActive(true)
    }

    fun stopDecode() {
        cameraManager.setAnalysisActive(false)
    }

    fun startPreviewImage() {
        cameraManager.setPreviewImageActive(true)
    }

    fun stopPreviewImage() {
        cameraManager.setPreviewImageActive(false)
    }

    fun selectCamera(cameraType_: CameraType) {

        when(cameraType_) {
            CameraType.FRONT -> {
                cameraType = cameraType_
                MyLog.d("HikariIdManager", "Front camera selected")
            }
            CameraType.REAR -> {
                cameraType = cameraType_
                MyLog.d("HikariIdManager", "Rear camera selected")
            }
        }

    }

    fun updateDeviceInfo(json: String) {
        DeviceInfo.updateJson(json.toByteArray(Charsets.UTF_8))
                
    }

    open fun setLicenseKey(license_key: String) {
        LicenseManager.setLicenseKey(license_key)
    }

    private var trialDidExpireCalled = false
    private fun licenseCheck(): Boolean {
        if (LicenseManager.checkOperable()) return true

        // The flag is never reset, so later calls keep returning false without notifying the
        // delegate again.
        if (!trialDidExpireCalled) {
            delegate?.trialDidExpire()
            trialDidExpireCalled = true
            MyLog.e("HikariIdManager", "Trial period expired")
        }

        return false
    }

    fun close() {

    }
}
