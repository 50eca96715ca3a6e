/*
 * Shows the live camera preview with a video from the app's raw resources layered on top, plus a
 * tappable back label in the top-left corner. When the screen leaves composition, the shared view
 * state's detectedId is cleared, so that id is not left set after the screen is gone.
 */
package com.example.hikariid.sample.android

import android.net.Uri
import android.util.Log
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.zennolor.hikariid.hikariidsdk.Camera2PreviewComposable
import com.zennolor.hikariid.hikariidsdk.HikariIdManager

@Composable
fun ARVideoPlayerScreen(
    navController: NavController,
    hikariIdManager: HikariIdManager,
    hikariIdViewState: HikariIdViewState,
    detectedId: String
) {
    Log.d("ARVideoPlayerScreen", "detectedId: $detectedId")
    val appContext = LocalContext.current
    // The Unit key runs this effect once per entry into composition, and onDispose fires on
    // leaving it, whether through the back label or any other navigation.
    DisposableEffect(Unit) {
        onDispose {
            hikariIdViewState.detectedId.value = null
        }
    }

    // Children are drawn in order, so the preview is at the bottom, the video over it and the text
    // on top; moving the text earlier would put it under the full-size video.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart)
    {
        Camera2PreviewComposable(hikariIdManager = hikariIdManager)
        // Builds an android.resource URI from the package name and the raw resource id.
        val videoFilePath = Uri.parse("android.resource://${appContext.packageName}/${R.raw.dance_01}").toString()
        VideoOverlay(
            videoFilePath,
            modifier = Modifier.fillMaxSize()
        )
        Text(
            "<< 戻る",
            modifier = Modifier.align(Alignment.TopStart).padding(16.dp).clickable {navController.popBackStack()},
            color = Color.White
        )
    }
}
