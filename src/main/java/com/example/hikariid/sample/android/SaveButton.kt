/*
 * Draws a white circular capture button at the bottom centre of all the space it is given: an 80
 * dp white ring around a 60 dp filled white circle. Tapping the inner circle writes a log entry
 * and then calls onSaveClick.
 */
package com.example.hikariid.sample.android

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * A button that serves as the entry point to take a picture.
 */
@Composable
fun SaveButton(onSaveClick: () -> Unit, modifier: Modifier = Modifier) {
    // Filling all available space gives the Row a full-size parent, so BottomCenter places the
    // button at the bottom edge rather than the top left.
    Box(modifier = Modifier.fillMaxSize()) {
        // The Row's 16 dp padding plus the ring's own 16 dp bottom padding put the ring 32 dp
        // above the bottom edge; inside it, the 60 dp circle leaves a 6 dp gap within the 4 dp
        // border.
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Outer circle ring
            Box(
                modifier = Modifier
                    .padding(bottom = 16.dp)
                    .size(80.dp)
                    .border(
                        width = 4.dp,
                        color = Color.White,
                        shape = CircleShape // Use CircleShape for the ring
                    )
            ) {
                // Inner circle (button)
                Box(
                    modifier = Modifier
                        .size(60.dp)
                        .align(Alignment.Center)
                        .clip(CircleShape)
                        .background(Color.White)
                        .clickable {
                            // Only the 60 dp inner circle handles taps, and the log entry is
                            // written before the callback runs.
                            Log.i("SaveButton", "Take picture button clicked")
                            onSaveClick()
                        },
                )
            }
        }
    }
}
