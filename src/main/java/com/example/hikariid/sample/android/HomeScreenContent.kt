/*
 * Provides a row-scoped composable button label whose Japanese text means "To the camera screen".
 */
package com.example.hikariid.sample.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object HomeScreenContent {
    internal val cameraButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "カメラ画面へ")
    }
}
