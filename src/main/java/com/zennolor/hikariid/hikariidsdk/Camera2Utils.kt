/*
 * Lists the device's Camera2 cameras and reads per-camera properties through the system
 * CameraManager, with no state kept between calls. getAllLogicalAndPhysicalCameraInfo flattens
 * every logical camera and its physical sub-cameras into CameraInfo rows. The front and back
 * lookups pick a single camera id by lens facing. The preview-size and exposure-range queries take
 * a logical id plus an optional physical id, and those are the pair that each CameraInfo row
 * carries.
 */
package com.zennolor.hikariid.hikariidsdk

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Size

/**
 * Adds one row per physical sub-camera of each logical camera, or a single row when there are
 * none. For example, logical "0" backed by physical "2" and "3" gives rows (0,2) and (0,3), and a
 * plain logical "1" gives row (1,1).
 */
fun getAllLogicalAndPhysicalCameraInfo(context: Context): List<CameraInfo> {
    val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    val result = mutableListOf<CameraInfo>()
    for (logicalId in cameraManager.cameraIdList) {
        val logicalChars = cameraManager.getCameraCharacteristics(logicalId)
        val facing = logicalChars.get(CameraCharacteristics.LENS_FACING)
        val facingStr = when (facing) {
            CameraCharacteristics.LENS_FACING_FRONT -> "Front"
            CameraCharacteristics.LENS_FACING_BACK -> "Back"
            CameraCharacteristics.LENS_FACING_EXTERNAL -> "External"
            else -> "Unknown"
        }
        val focalLengths = logicalChars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
        // Only the first listed focal length is kept. It is null when the key is missing or the
        // array is empty.
        val focalLength = focalLengths?.firstOrNull()
        val sensorOrientation = logicalChars.get(CameraCharacteristics.SENSOR_ORIENTATION)
        val apertures = logicalChars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES)?.toList()
        val physicalIds = logicalChars.physicalCameraIds
        if (physicalIds.isNotEmpty()) {
            for (physicalId in physicalIds) {
                // If a physical id cannot be queried, the exception is swallowed and the
                // characteristics become null. The row is still added, with every field falling
                // back to the logical camera's values.
                val physicalChars = try {
                    cameraManager.getCameraCharacteristics(physicalId)
                } catch (e: Exception) { null }
                val physicalFocalLengths = physicalChars?.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS) ?: focalLengths
                val physicalFocalLength = physicalFocalLengths?.firstOrNull()
                val physicalSensorOrientation = physicalChars?.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: sensorOrientation
                val physicalApertures = physicalChars?.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES)?.toList() ?: apertures
                val physicalFacing = physicalChars?.get(CameraCharacteristics.LENS_FACING)
                // A physical camera whose facing is missing or unrecognized inherits the logical
                // camera's string, so it can still show "Unknown" if the logical facing was also
                // unknown.
                val physicalFacingStr = when (physicalFacing) {
                    CameraCharacteristics.LENS_FACING_FRONT -> "Front"
                    CameraCharacteristics.LENS_FACING_BACK -> "Back"
                    CameraCharacteristics.LENS_FACING_EXTERNAL -> "External"
                    else -> facingStr
                }
                result.add(
                    CameraInfo(
                        logicalId = logicalId,
                        physicalId = physicalId,
                        focalLength = physicalFocalLength,
                        facing = physicalFacingStr,
                        sensorOrientation = physicalSensorOrientation,
                        apertures = physicalApertures
                    )
                )
                MyLog.d("CameraInfo", "LogicalID=$logicalId, PhysicalID=$physicalId, Facing=$physicalFacingStr, FocalLength=$physicalFocalLength, Orientation=$physicalSensorOrientation, Apertures=$physicalApertures")
            }
        } else {
            // The physical id repeats the logical id, so passing this row's ids to
            // getSupportedPreviewSizes or getExposureTimeRange queries the same camera either way.
            result.add(
                CameraInfo(
                    logicalId = logicalId,
                    physicalId = logicalId,
                    focalLength = focalLength,
                    facing = facingStr,
                    sensorOrientation = sensorOrientation,
                    apertures = apertures
                )
            )
            MyLog.d("CameraInfo", "Logical Camera ID: $logicalId (No physical), Facing=$facingStr, FocalLength=$focalLength, Orientation=$sensorOrientation, Apertures=$apertures")
        }
    }
    return result
}

// 前面カメラのIDを取得

fun getFrontCameraId(context: Context): String? {
    // Returns the first front-facing id in cameraIdList order. Any later front cameras are never
    // returned.
    val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    val ids = cameraManager.cameraIdList
    for (id in ids) {
        val characteristics = cameraManager.getCameraCharacteristics(id)
        val facing = characteristics.get(CameraCharacteristics.LENS_FACING)
        if (facing == CameraCharacteristics.LENS_FACING_FRONT) {
            return id
        }
    }
    return null // 見つからなければnull
}

// 背面カメラのIDを取得

fun getBackCameraId(context: Context): String? {
    // Returns the first back-facing id in cameraIdList order. Any later back cameras are never
    // returned.
    val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    val ids = cameraManager.cameraIdList
    for (id in ids) {
        val characteristics = cameraManager.getCameraCharacteristics(id)
        val facing = characteristics.get(CameraCharacteristics.LENS_FACING)
        if (facing == CameraCharacteristics.LENS_FACING_BACK) {
            return id
        }
    }
    return null // 見つからなければnull
}

/**
 * A non-empty physical id takes priority over the logical id, while null or "" falls back to the
 * logical camera. The result is the output sizes offered for SurfaceTexture targets, or null if
 * the camera reports no stream configuration map.
 */
fun getSupportedPreviewSizes(context: Context, logicalCameraId: String, physicalCameraId: String? = null): Array<Size>? {
    val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    val characteristics = if (!physicalCameraId.isNullOrEmpty()) {
        cameraManager.getCameraCharacteristics(physicalCameraId)
    } else {
        cameraManager.getCameraCharacteristics(logicalCameraId)
    }
    val configs = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
    return configs?.getOutputSizes(SurfaceTexture::class.java)
}

/**
 * Reads the sensor's exposure time limits, which Camera2 reports in nanoseconds, as (lower,
 * upper). The result is null when the device does not report the range, and the id choice follows
 * getSupportedPreviewSizes.
 */
fun getExposureTimeRange(context: Context, logicalCameraId: String, physicalCameraId: String? = null): Pair<Long, Long>? {
    val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    val characteristics = if (!physicalCameraId.isNullOrEmpty()) {
        cameraManager.getCameraCharacteristics(physicalCameraId)
    } else {
        cameraManager.getCameraCharacteristics(logicalCameraId)
    }
    val range = characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE)
    return range?.let { Pair(it.lower, it.upper) }
}
