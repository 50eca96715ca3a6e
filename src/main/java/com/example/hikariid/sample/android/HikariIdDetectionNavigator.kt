package com.example.hikariid.sample.android

import android.media.MediaPlayer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController
import com.zennolor.hikariid.hikariidsdk.HikariIdManager

/**
 * The [HikariIdDetectionNavigator] composable contains the logic for the app's screen navigation.
 * It reacts to changes in the [HikariIdViewState] variables:
 * previewImage : cleared once it has been received
 * detectedId : stops decoding, plays a sound and navigates to the matching AR screen
 * cameraDenied : navigates to the camera denied screen
 * unsupportedDevice : navigates to the unsupported device screen
 * trialDidExpire : navigates to the trial expired screen.
 */
@Composable
fun HikariIdDetectionNavigator(
    navController: NavController, hikariIdManager: HikariIdManager, hikariIdViewState: HikariIdViewState
) {
    val context = LocalContext.current
    // The player is created once per composition and reused for every detection; it is released
    // when the navigator leaves composition.
    val player = remember { MediaPlayer.create(context, R.raw.hikari) }
    DisposableEffect(player) { onDispose { player.release() } }

    val previewImage = hikariIdViewState.previewImage.value
    LaunchedEffect(previewImage) {
        if (previewImage != null) {
            // The image is only consumed and cleared; clearing lets the same Bitmap instance
            // trigger the effect again.
            hikariIdViewState.previewImage.value = null
        }
    }

    val detectedId = hikariIdViewState.detectedId.value
    LaunchedEffect(detectedId) {
        if (detectedId != null) {
            // Decoding is stopped before navigating so no further ID overwrites detectedId while
            // the AR screen opens.
            hikariIdManager.stopDecode()
            player.start()
            if (detectedId.substringAfter("_") == "428") {
                //Navigate to ARPlayerScreen
                navController.navigate("ARPlayerScreen/${detectedId}") {
                    // Keeping "home" on the back stack while dropping screens above it means back
                    // always returns to home, never to a stale target.
                    popUpTo("home") {
                        inclusive = false
                    }
                }
            } else if (detectedId.substringAfter("_") == "432") {
                //Navigate to ARVideoPlayerScreen
                navController.navigate("ARVideoPlayerScreen/${detectedId}") {
                    popUpTo("home") {
                        inclusive = false
                    }
                }
            } else {
                // Unknown IDs are cleared so that detecting the same ID again changes the key and
                // restarts this effect; decoding starts again.
                hikariIdViewState.detectedId.value = null
                hikariIdManager.startDecode()
            }
        }
    }

    val cameraDenied = hikariIdViewState.cameraDenied.value
    LaunchedEffect(cameraDenied) {
        if (cameraDenied) {
            //Navigate to CameraDeniedScreen
            navController.navigate("cameraDenied") {
                popUpTo("home") {
                    inclusive = false
                }
            }
            // Resetting the flag lets a later denial change the key from false to true and
            // navigate again.
            hikariIdViewState.cameraDenied.value = false
        }

    }

    val unsupportedDevice = hikariIdViewState.unsupportedDevice.value
    LaunchedEffect(unsupportedDevice) {
        if (unsupportedDevice) {
            //Navigate to UnSupportedScreen
            navController.navigate("unsupportedDevice") {
                popUpTo("home") {
                    inclusive = false
                }
            }
            hikariIdViewState.unsupportedDevice.value = false
        }
    }

    val trialDidExpire = hikariIdViewState.trialDidExpire.value
    LaunchedEffect(trialDidExpire) {
        // This flag is never reset, so a second expiry in the same view state will not navigate
        // again.
        if (trialDidExpire) {
            //Navigate to TrialDidExpireScreen
            navController.navigate("trialDidExpire") {
                popUpTo("home") {
                    inclusive = false
                }
            }
        }
    }
}
