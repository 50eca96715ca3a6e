package com.example.hikariid.sample.android

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import kotlin.math.PI
import kotlin.random.Random

/**
 * Component-wise vector addition, used to advance particle positions and velocities.
 */
operator fun Offset.plus(other: Offset): Offset {
    return Offset(this.x + other.x, this.y + other.y)
}

/**
 * Scales both components by s, for example velocity times elapsed time.
 */
operator fun Offset.times(
    s:Float): Offset {
    return Offset(this.x * s, this.y * s)
}

// Creates a new particle at the emitter position with a random burst velocity.
fun spawnParticle(emitterPosition: Offset, image: ImageBitmap): Particle {
    // Random direction over the full circle, with speed between 30 and 50.
    val angle = Random.nextFloat() * 2 * PI.toFloat()
    val speed = Random.nextFloat() * 20 + 30  // Moderate upward burst

    // 1. Calculate the velocity vector. X is for wiggle, Y is for the upward arc.
    val initialVelocity = Offset(kotlin.math.cos(angle) * speed, kotlin.math.sin(angle) * speed + -30f)

    // 2. Define the gravity vector. This will be constant.
    val gravity = Offset(0f, -(Random.nextFloat() * 40 + 30))

    // Picks a drawn size of 30 to 149 px, expressed as a scale of the image width. A zero-width
    // image would give an infinite scale.
    val particleScale = Random.nextInt(30, 150).toFloat() / image.width
    // Lifetime falls between 8 and 12. Opacity starts between 0.1 and 0.3 and pulses up to full
    // opacity.
    val lifetime = Random.nextFloat() * 4 + 8
    val particleOpacity = Random.nextFloat() * 0.2f + 0.1f

    // Scale and opacity are stored twice, as current values and as base values, so later updates
    // can vary around the starting point.
    return Particle(
        position = emitterPosition,      // Start position for rendering
        velocity = initialVelocity,      // Current velocity
        acceleration = gravity,          // Constant gravity force
        lifetime = lifetime,
        image = image,
        scale = particleScale,
        alpha = particleOpacity,
        baseAlpha = particleOpacity,
        alphaRange = 1f - particleOpacity,
        alphaSpeed = 0.5f,
        baseScale = particleScale,
        scaleRange = 0.8f,
        scaleSpeed = 0.5f)
}

/**
 * The box fills the space given to it with the rising hearts of its content lambda.
 */
@Composable
fun HeartsEffect(modifier: Modifier = Modifier) {
    BoxWithConstraints(modifier = modifier.fillMaxSize(), content = HeartsEffectContent.risingHearts)
}
