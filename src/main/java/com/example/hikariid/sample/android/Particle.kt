package com.example.hikariid.sample.android

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap

/**
 * Data class to represent a particle.
 */
data class Particle(
    var position: Offset,
    var velocity: Offset,
    val acceleration: Offset,
    val lifetime: Float,
    var age: Float = 0f,
    val image: ImageBitmap,
    var scale: Float,
    var alpha: Float,
    val baseAlpha: Float,
    val alphaRange: Float,
    val alphaSpeed: Float,
    val baseScale: Float,
    val scaleRange: Float,
    val scaleSpeed: Float
)
