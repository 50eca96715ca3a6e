/*
 * Draws a camera framing overlay from the progress value in a HikariIdViewState. A centered column
 * stacks a rounded frame, a horizontal progress bar and a hint text. The frame is yellow while
 * progress is exactly 0f and red for any other value. The green bar's width is the grey track's
 * width times progress.
 */
package com.example.hikariid.sample.android

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zennolor.hikariid.hikariidsdk.R

/**
 * Takes no modifier and always fills the whole space its parent gives it, centering the column's
 * children both ways.
 */
@Composable
fun CameraProgressBarWithFramePreview(hikariIdViewState:HikariIdViewState) {
    // The value is read once per composition, and both canvases use it, so the frame color and the
    // bar width always reflect the same progress value.
    val progress= hikariIdViewState.progressState.value

    // Main container for the camera frame, the progress bar and the hint text
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // With 75% of the width and an aspect ratio of 1.333333 (width over height, about 4:3), a
        // 400px-wide column gives a 300px by 225px frame. The 12dp corners and 4dp stroke are
        // converted to pixels inside the draw scope so they match the screen density.
        Canvas(
            modifier = Modifier
                .fillMaxWidth(0.75f)
                .aspectRatio(1.333333f) ,
            onDraw = {
                val width=size.width
                val height = size.height
                val frameColor = if (progress==0f) Color.Yellow else Color.Red
                drawRoundRect(
                    color = frameColor,
                    topLeft = Offset(0f,0f),
                    size= Size(width,height),
                    cornerRadius = CornerRadius(12.dp.toPx(), 12.dp.toPx()),
                    style= Stroke(width = 4.dp.toPx())
                )
            }
        )

        // UI Spacer between the camera frame and the progress bar
        Spacer(modifier = Modifier.height(16.dp))

        // Progress Bar
        Canvas(
            modifier = Modifier
                .fillMaxWidth(0.50f) // Half of the available width
                .height(15.dp)
        ) {
            // Background track
            drawRect(color = Color.Gray.copy(alpha = 0.7f))
            // Progress bar itself, its width is controlled by the progress state
            drawRect(
                color = Color.Green,
                size = Size(size.width * progress, size.height)

            )
        }

        // Spacer between the progress bar and the text
        Spacer(modifier = Modifier.height(16.dp))

        // Display text
        Text(
            text = stringResource(R.string.Please_point_to_the_light),
            modifier = Modifier
                .border(1.dp, Color.Gray.copy(alpha = 0.7f), RoundedCornerShape(8.dp))
                .background(Color.Gray.copy(alpha = 0.5f), RoundedCornerShape(8.dp))
                .padding(2.dp),
            color = Color.White,
        )
    }
}
