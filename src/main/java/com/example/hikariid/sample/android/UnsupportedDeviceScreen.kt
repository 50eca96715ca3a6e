/*
 * Shows the unsupported-device message with a back button through MessageScreen.
 */
package com.example.hikariid.sample.android

import androidx.compose.runtime.Composable
import androidx.navigation.NavController

@Composable
fun UnsupportedDeviceScreen(navController: NavController) {
    MessageScreen(navController, "この端末には対応していません", UnsupportedDeviceScreenContent.backLabel)
}
