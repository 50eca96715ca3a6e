/*
 * Centres a single button on a full-screen box; pressing it navigates the given NavController to
 * the "camera" route, with its label taken from HomeScreenContent.
 */
package com.example.hikariid.sample.android

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavController

@Composable
fun HomeScreen(navController: NavController) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Button(
            onClick = { navController.navigate("camera") },
            content = HomeScreenContent.cameraButtonLabel
        )
    }
}
