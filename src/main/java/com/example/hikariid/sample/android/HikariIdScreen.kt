/*
 * Shows a camera-scanning screen that first loads device profile data, then configures and starts
 * the manager, and finally shows a live preview with overlays. A remembered setupComplete flag
 * links the two phases. The launched effect sets it to true after updateDeviceInfo, selectCamera
 * and setup finish, which swaps the loading text for the preview branch. That branch then starts
 * decoding. The status bar is hidden on every successful composition.
 */
package com.example.hikariid.sample.android

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowInsetsControllerCompat
import androidx.navigation.NavController
import com.google.accompanist.systemuicontroller.rememberSystemUiController
import com.zennolor.hikariid.hikariidsdk.Camera2PreviewComposable
import com.zennolor.hikariid.hikariidsdk.CameraType
import com.zennolor.hikariid.hikariidsdk.HikariIdManager
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Published device profile list, preferred over the bundled res/raw/deviceinfo copy.
private const val PUBLISHED_PROFILE_URL =
    "https://profiles.example/api/linkray/device-profile"

// Fetches the published device-info list. Returns null if it is unreachable,
// the response is not 200, or the body is not a JSON array, so the caller can
// fall back to the bundled copy.
private fun fetchPublishedDeviceInfo(): String? = try {
    // Each of the two timeouts is 5 seconds, so an unresponsive server can hold the loading screen
    // for roughly 10 seconds before the fallback is used.
    val connection = URL(PUBLISHED_PROFILE_URL).openConnection() as HttpURLConnection
    connection.connectTimeout = 5_000
    connection.readTimeout = 5_000
    try {
        // Reading responseCode performs the request, so connection or timeout failures surface
        // here and are caught by the outer catch.
        if (connection.responseCode == HttpURLConnection.HTTP_OK) {
            // For example, a body of "  [ {...} ]" passes the check and is returned whole, while
            // "{...}" becomes null.
            connection.inputStream.bufferedReader().use { it.readText() }
                .takeIf { it.trimStart().startsWith("[") }
        } else null
    } finally {
        // Runs on every path, including when responseCode or the read throws, before the outer
        // catch logs.
        connection.disconnect()
    }
} catch (e: Exception) {
    // Any exception ends as null, so the caller never sees a failure, only the fallback.
    Log.w("HikariIdSample", "Could not fetch published device profiles; using the bundled copy", e)
    null
}

/**
 * The hikariIdViewState object is passed only to the progress overlay.
 */
@Composable
fun HikariIdScreen(navController: NavController, hikariIdManager: HikariIdManager,
                    hikariIdViewState: HikariIdViewState) {
    var setupComplete by remember { mutableStateOf(false) }
    val context = LocalContext.current
    LaunchedEffect(Unit) {
        // Skips the whole sequence if the remembered flag is already true.
        if (setupComplete) return@LaunchedEffect
        // The bundled copy is read on every run, before the network attempt and whatever its
        // result.
        val bundledDeviceInfo = context.resources.openRawResource(R.raw.deviceinfo)
            .bufferedReader()
            .use { it.readText() }

        // Try the published list first (see PUBLISHED_PROFILE_URL above), and
        // fall back to the bundled copy if it's unreachable.
        val deviceInfo = withContext(Dispatchers.IO) { fetchPublishedDeviceInfo() }
            ?: bundledDeviceInfo

        // Calls run in this order: profile data, then rear camera, then setup.
        hikariIdManager.updateDeviceInfo(deviceInfo)
        hikariIdManager.selectCamera(CameraType.REAR)
        hikariIdManager.setup()

        // Flipping the flag recomposes the screen into the preview branch.
        setupComplete = true
    }

    val controller = rememberSystemUiController()
    // Hide the status bar; bars reappear transiently on swipe
    SideEffect {
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        // Only the status bar is hidden. The navigation bar is left as it is.
        controller.isStatusBarVisible = false  // ステータスバーのみ非表示
    }

    if (setupComplete) {
        // Logs on every recomposition of this branch.
        Log.i("CameraScreen", "Camera permission granted")

        // Children stack in call order: preview at the bottom, then the back bar, then the
        // progress overlay on top.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            Camera2PreviewComposable(hikariIdManager = hikariIdManager)

            // Keyed on a flag that is already true here, so decoding starts once each time this
            // branch enters composition.
            LaunchedEffect(setupComplete) {
                hikariIdManager.startDecode()
            }

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.5f))
                    .padding(horizontal = 16.dp, vertical = 20.dp)
                    .align(Alignment.TopStart),
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    text = "<< 戻る",
                    modifier = Modifier.clickable {
                        // Leaves the screen by popping the navigation back stack.
                        navController.popBackStack()
                    },
                    color = Color.Blue
                )
            }

            // Progress bar overlay on top of the camera preview
            CameraProgressBarWithFramePreview(hikariIdViewState)
        }
    } else {
        // Setup中のローディング
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Shown until the effect sets the flag, including any network wait.
            Text("セットアップ中...")
        }
    }
}
