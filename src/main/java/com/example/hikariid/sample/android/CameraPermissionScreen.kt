/*
 * Runs the camera-permission flow. Without the grant, an effect launches the system request. The
 * answer sets the remembered denied flag and calls onPermissionReceived or onPermissionDenied.
 * While denied, two centred buttons open the app's settings page or launch the request again. A
 * grant made outside the app restarts the effect keyed on the grant, which then reports it.
 */
package com.example.hikariid.sample.android

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState

/**
 * Asks for the camera permission. After a denial it offers the app's settings and a new request.
 */
@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun CameraPermissionScreen(onPermissionReceived: () -> Unit, onPermissionDenied: () -> Unit) {
    val context = LocalContext.current
    // Survives recomposition; true shows the buttons and stops the effect from requesting by
    // itself.
    var denied by remember { mutableStateOf(false) }
    val cameraPermission = rememberPermissionState(Manifest.permission.CAMERA) { granted ->
        denied = !granted
        if (granted) onPermissionReceived() else onPermissionDenied()
    }
    // Also runs when the permission is granted in the app's settings after a denial.
    LaunchedEffect(cameraPermission.status.isGranted) {
        // Runs on first composition and whenever the grant flips, so an ungranted, undenied screen
        // launches one request.
        if (cameraPermission.status.isGranted) {
            denied = false
            onPermissionReceived()
        } else if (!denied) {
            cameraPermission.launchPermissionRequest()
        }
    }

    // Nothing is drawn before an answer or after a grant.
    if (denied) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Opens this app's page in the system settings through a package: URI built from its
            // package name.
            Button(
                onClick = {
                    context.startActivity(
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", context.packageName, null))
                    )
                },
                content = CameraPermissionScreenContent.openSettingsLabel
            )
            Button(
                onClick = { cameraPermission.launchPermissionRequest() },
                content = CameraPermissionScreenContent.requestAgainLabel
            )
        }
    }
}
