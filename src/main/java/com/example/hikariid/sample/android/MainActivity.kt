/*
 * Hosts the sample's only Compose UI: it builds one HikariIdManager, routes its delegate callbacks
 * into a shared HikariIdViewState, and declares every navigation route. The manager, view state
 * and nav controller are created once and passed to HikariIdDetectionNavigator and to each screen
 * that needs them, so all of them see the same state. The camera route sets the license key before
 * showing its screen. The two AR routes take the detected ID as a path segment.
 */
package com.example.hikariid.sample.android

import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.Surface
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.example.hikariid.sample.android.ui.theme.hikariIdStandardTheme
import com.zennolor.hikariid.hikariidsdk.HikariIdDelegate
import com.zennolor.hikariid.hikariidsdk.HikariIdManager

class MainActivity : ComponentActivity() {
     /**
      * Read by the camera route each time that destination composes, so changing it affects the
      * next visit to the camera screen.
      */
     val lisence_key="YOUR_LICENSE_KEY"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            hikariIdStandardTheme {
                val navController = rememberNavController()
                val context = LocalContext.current

                // Create stable view state for UI updates
                val viewState = remember { HikariIdViewState() }

                // remember with no keys builds the manager and its delegate once and reuses them
                // across recompositions. Like viewState, it is not saved, so recreating the
                // activity builds a fresh one.
                val hikariIdManager = remember {
                    HikariIdManager(context).apply {
                        // Each callback only copies its argument into the matching viewState
                        // field, so screens holding viewState read the latest preview, ID and
                        // progress.
                        delegate = object : HikariIdDelegate {
                            override fun previewImage(bmp: Bitmap) {
                                viewState.previewImage.value = bmp
                            }

                            override fun detected(id: String) {
                                viewState.detectedId.value = id
                                Log.d("HikariIdManager", "Detected ID: $id")
                            }

                            override fun updateProgress(progress: Float) {
                                viewState.progressState.value = progress
                            }

                            override fun updateDecodeArea(size: Float) {
                                // Not used by this sample
                            }

                            // This flag and the two below are set to true here and never reset in
                            // this file.
                            override fun cameraDenied() {
                                viewState.cameraDenied.value = true
                            }

                            override fun unsupportedDevice() {
                                viewState.unsupportedDevice.value = true
                            }

                            override fun trialDidExpire() {
                                viewState.trialDidExpire.value = true
                            }
                        }
                    }
                }

                // Setup navigation for special states
                HikariIdDetectionNavigator(navController, hikariIdManager, viewState)

                Surface {
                    NavHost(navController, startDestination = "home") {
                        composable("home") {
                            HomeScreen(navController)
                        }
                        composable("camera") {
                            // Runs on every composition of this destination, including
                            // recompositions, and always before the permission-gated screen is
                            // shown.
                            hikariIdManager.setLicenseKey(lisence_key)
                            HikariIdScreenWithPermission(navController, hikariIdManager, viewState)
                        }
                        // The ID is a path segment, so navigating to "ARPlayerScreen/abc" gives
                        // detectedId "abc". If the argument is missing, the default and orEmpty
                        // both yield an empty string rather than null.
                        composable(
                            "ARPlayerScreen/{detectedId}",
                            arguments = listOf(navArgument("detectedId") { defaultValue = "" })
                        ) { backStackEntry ->
                            val detectedId = backStackEntry.arguments?.getString("detectedId").orEmpty()
                            ARPlayerScreen(navController, hikariIdManager, viewState, detectedId)
                        }
                        // Reads the ID the same way as the AR player route, but shows the video
                        // player screen.
                        composable(
                            "ARVideoPlayerScreen/{detectedId}",
                            arguments = listOf(navArgument("detectedId") { defaultValue = "" })
                        ) { backStackEntry ->
                            val detectedId = backStackEntry.arguments?.getString("detectedId").orEmpty()
                            ARVideoPlayerScreen(navController, hikariIdManager, viewState, detectedId)
                        }
                        // This route and the two below receive only navController, not the manager
                        // or the view state.
                        composable("cameraDenied") {
                            CameraDeniedScreen(navController)
                        }
                        composable("unsupportedDevice") {
                            UnsupportedDeviceScreen(navController)
                        }
                        composable("trialDidExpire") {
                            TrialDidExpireScreen(navController)
                        }
                    }
                }
            }
        }
    }
}
