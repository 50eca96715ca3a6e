package com.zennolor.hikariid.hikariidsdk

/**
 * Camera settings of one device profile, read with Gson. logicalCamera is "front" for the front
 * camera and anything else for the back one; scantimeMS maps a camera ID to its sensor's scan time.
 */
data class DeviceParam(
    val logicalCamera: String?,
    val logicalCameraId: String?,
    val previewPhysicalId: String?,
    val analysisPhysicalId: String?,
    val aeLock: Boolean?,
    val analyze: Analyze,
    val scantimeMS: Map<String, Float>
) {
    /**
     * Nested so Gson reads the "analyze" object of a profile into it. getScantimeMS falls back to
     * cameraId when physicalCameraId is null or unlisted.
     */
    data class Analyze(val width: Int, val height: Int, val analysisCaptureIntervalMS: Long?)

    // The physical camera's own scan time wins over its logical camera's.
    fun getScantimeMS(cameraId: String, physicalCameraId: String?): Float =
        scantimeMS[physicalCameraId] ?: scantimeMS.getValue(cameraId)
}
