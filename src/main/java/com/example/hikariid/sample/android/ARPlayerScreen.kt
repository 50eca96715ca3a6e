/*
 * Shows an AR screen that stacks the SDK camera preview, a hearts effect, a shutter button, a
 * white flash overlay and a back label inside one Box. Tapping the shutter hides the button, waits
 * briefly, captures the activity as a bitmap and saves it to the gallery when capture succeeds,
 * then flashes the screen white and brings the button back. Leaving the screen resets the shared
 * detected id in the view state to null.
 */
package com.example.hikariid.sample.android

import android.app.Activity
import android.util.Log
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.zennolor.hikariid.hikariidsdk.Camera2PreviewComposable
import com.zennolor.hikariid.hikariidsdk.HikariIdManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun ARPlayerScreen(
    navController: NavController,
    hikariIdManager: HikariIdManager,
    hikariIdViewState: HikariIdViewState,
    detectedId: String
) {
    Log.d("ARPlayerScreen", "detectedId: " + detectedId)

    // Keyed on Unit, so it is set up once when the screen enters composition; onDispose clears
    // detectedId, so the shared state no longer holds this id after navigating away.
    DisposableEffect(Unit) {
        onDispose {
            hikariIdViewState.detectedId.value = null
        }
    }

    val context = LocalContext.current
    // The safe cast gives null when the context is not an Activity, and that null is passed on
    // unchanged to captureBitmapFromActivity.
    val activity = context as? Activity
    val coroutineScope = rememberCoroutineScope()

    // Shutter Button Visibility
    val showShutterButton = remember { mutableStateOf(true) }
    val showFlash = remember { mutableStateOf(false) }
    // Moves toward 1 while showFlash is true and back to 0 once it is false, taking 200 ms each
    // way.
    val alpha by animateFloatAsState(
        targetValue = if (showFlash.value) 1f else 0f,
        animationSpec = tween(durationMillis = 200)
    )


    Box(modifier = Modifier.fillMaxSize()) {
        // AR Video, Heart Frame
        Camera2PreviewComposable(hikariIdManager)
        HeartsEffect()


        // Shutter Button, save photo
        if (showShutterButton.value) {
            SaveButton(
                onSaveClick = {
                    // Button invisible
                    showShutterButton.value = false
                    coroutineScope.launch {
                        // Gives the UI time to recompose without the hidden button before the
                        // capture runs.
                        delay(100)

                        captureBitmapFromActivity(activity) { bitmap ->
                            coroutineScope.launch  {
                                if (bitmap != null) {
                                    saveBitmapToGallery(context, bitmap)
                                } else {
                                    Log.e("HikariIdScreen", "Bitmap capture failed")
                                }

                                // Flash effect
                                showFlash.value = true
                                delay(200)
                                showFlash.value = false
                                // The button returns only after the flash ends, so no second
                                // capture can start while one is still running.
                                showShutterButton.value = true
                            }
                        }
                    }
                },
                modifier = Modifier.align(Alignment.BottomCenter)
            )
        }


        // The overlay is only composed while the fade has not yet reached zero.
        if (alpha > 0f) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.White.copy(alpha = alpha))
            )
        }


        // 戻るボタン
        Text(
            text = "<< 戻る",
            color = Color.White,
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(16.dp)
                .clickable {
                    navController.popBackStack() // 前のスクリーンに戻る
                }
        )
    }
}
