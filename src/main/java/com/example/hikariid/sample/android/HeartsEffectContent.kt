/*
 * Draws an endless stream of heart images rising from three points just below the bottom of a
 * constrained box. Three coroutines append new particles to one shared list, each on its own
 * interval. A fourth coroutine ages, moves and fades every particle about every 16 ms and drops
 * expired ones. The Canvas draws whatever that list holds.
 */
package com.example.hikariid.sample.android

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.res.imageResource
import com.zennolor.hikariid.hikariidsdk.R
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.sin

object HeartsEffectContent {
    internal val risingHearts: @Composable BoxWithConstraintsScope.() -> Unit = {
        val maxWidth = constraints.maxWidth.toFloat()
        val maxHeight = constraints.maxHeight.toFloat()
        val heartImages = listOf(
            ImageBitmap.imageResource(R.drawable.hearts1),
            ImageBitmap.imageResource(R.drawable.hearts2),
            ImageBitmap.imageResource(R.drawable.hearts3)
        )
        val particles = remember {
            // Remembered across recompositions, so the spawners, the updater and the Canvas share
            // one snapshot list, and adding or removing entries triggers a redraw.
            mutableStateListOf<Particle>()
        }
        // Emitters sit just below the bottom edge
        val emitterY = maxHeight + 100.0f
        val leftEmitter = Offset(x = 0.1f * maxWidth, y = emitterY)
        val rightEmitter = Offset(x = maxWidth * 0.9f, y = emitterY)
        val centerEmitter = Offset(x = maxWidth / 2, y = emitterY)
        LaunchedEffect(key1 = Unit) {
            // Runs until the composable leaves composition, which cancels the effect. The centre
            // emits every 150 ms and the sides every 100 ms.
            while (true) {
                particles += spawnParticle(centerEmitter, heartImages.random())
                delay(timeMillis = 150L)
            }
        }
        LaunchedEffect(key1 = Unit) {
            while (true) {
                particles += spawnParticle(leftEmitter, heartImages.random())
                delay(timeMillis = 100L)
            }
        }
        LaunchedEffect(key1 = Unit) {
            while (true) {
                particles += spawnParticle(rightEmitter, heartImages.random())
                delay(timeMillis = 100L)
            }
        }
        LaunchedEffect(key1 = Unit) {
            var last = System.nanoTime()
            while (true) {
                val now: Long = System.nanoTime()
                // Seconds since the previous step, so 16,500,000 ns gives dt = 0.0165. The delay
                // falls inside this gap because last is updated after it.
                val dt = (now - last) / 1000000000.0f
                particles.listIterator().apply {
                    while (hasNext()) {
                        val particle = next()
                        particle.age += dt
                        if (particle.age > particle.lifetime) {
                            // Removing through the iterator keeps the walk valid as the list
                            // shrinks.
                            remove()
                            continue
                        }
                        // Euler step: velocity is updated first, then position moves by the new
                        // velocity.
                        particle.velocity = particle.velocity + particle.acceleration * dt
                        particle.position = particle.position + particle.velocity * dt
                        // Oscillates between 0 and 1
                        val pulse = ((sin(particle.alphaSpeed * 2 * PI * particle.age) + 1.0) / 2.0).toFloat()
                        // Alpha swings between baseAlpha and baseAlpha + alphaRange at alphaSpeed
                        // cycles per second of age. At age 0, the pulse is 0.5.
                        particle.alpha = particle.baseAlpha + particle.alphaRange * pulse
                    }
                }
                // Aims for about 60 updates per second, while dt measures the real gap.
                delay(timeMillis = 16L)
                last = now
            }
        }
        Canvas(modifier = Modifier.fillMaxSize(), onDraw = {
            for (it in particles) {
                // Translates, then scales about the origin, so each image's top-left corner sits
                // at the particle position.
                withTransform(transformBlock = {
                    translate(left = it.position.x, top = it.position.y)
                    scale(scaleX = it.scale, scaleY = it.scale, pivot = Offset.Zero)
                }, drawBlock = {
                    drawImage(image = it.image, topLeft = Offset.Zero, alpha = it.alpha)
                })
            }
        })
    }
}
