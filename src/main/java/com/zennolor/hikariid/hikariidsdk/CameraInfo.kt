package com.zennolor.hikariid.hikariidsdk

// カメラ情報

data class CameraInfo(
    val logicalId: String,
    val physicalId: String,
    val focalLength: Float?,
    val facing: String,
    val sensorOrientation: Int?,
    val apertures: List<Float>?
)
