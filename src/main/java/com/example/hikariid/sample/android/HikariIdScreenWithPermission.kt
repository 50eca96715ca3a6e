package com.example.hikariid.sample.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.zennolor.hikariid.hikariidsdk.HikariIdManager

/**
 * Composable Screen that supports asking permission from user for camera usage.
 * When permission is provided, the HikariIdScreen implementation is shown, allowing decoding operations.
 *
 * @param navController [NavController] View navigation controller.
 * @param hikariIdManager [HikariIdManager] Main SDK object.
 * @param hikariIdViewState [HikariIdViewState] View binding container for dynamic reactive implementation.
 */
@Composable
fun HikariIdScreenWithPermission(
    navController: NavController,
    hikariIdManager: HikariIdManager,
    hikariIdViewState: HikariIdViewState,
) {
    // The flag lives only in this composition, so leaving and re-entering asks for permission
    // again.
    val permissionReceived = remember { mutableStateOf(false) }
    CameraPermissionScreen(
        onPermissionReceived = {
            permissionReceived.value = true
        },
        onPermissionDenied = { })

    // Decoding starts only after the grant callback, so the camera is never opened without
    // permission.
    if (permissionReceived.value) {
        HikariIdScreen(
            navController,
            hikariIdManager,
            hikariIdViewState
        )
    }
}
