/*
 * Shows a full-screen message when the camera is not allowed, reusing MessageScreen with a fixed
 * message and the back label from CameraDeniedScreenContent. MessageScreen draws a black
 * full-screen box with a centred column holding white headline text, a 16dp gap and a button. That
 * button pops the back stack.
 */
package com.example.hikariid.sample.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

@Composable
fun CameraDeniedScreen(
    navController: NavController
) {
    // backLabel is a composable lambda, so the button's content is defined in
    // CameraDeniedScreenContent rather than as a string here.
    MessageScreen(navController, "カメラが許可されていません", CameraDeniedScreenContent.backLabel)
}

/**
 * A message and a back button; the camera denied, unsupported device and trial expired screens
 * share it.
 */
@Composable
internal fun MessageScreen(
    navController: NavController, message: String, backLabel: @Composable RowScope.() -> Unit
) {
    // The box fills the screen and centres the column, so the message and button sit together in
    // the middle.
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                message,
                modifier = Modifier.padding(16.dp),
                color = Color.White,
                style = MaterialTheme.typography.headlineSmall
            )
            Spacer(modifier = Modifier.height(16.dp))

            // backLabel is passed straight to the button as its content and runs in the button's
            // RowScope; each tap pops one back-stack entry.
            Button(onClick = { navController.popBackStack() }, content = backLabel)
        }
    }
}
