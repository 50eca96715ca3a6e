package com.zennolor.hikariid.hikariidsdk

/**
 * Distinct from the facing strings in CameraInfo, which also allow "External" and "Unknown".
 */
enum class CameraType {
    FRONT, // 前面カメラ
    REAR   // 背面カメラ
}
