/*
 * Supplies two row-scoped composable button labels, in Japanese, reading "Open settings" and
 * "Request permission again".
 */
package com.example.hikariid.sample.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object CameraPermissionScreenContent {
    internal val openSettingsLabel: @Composable RowScope.() -> Unit = {
        Text(text = "設定を開く")
    }

    internal val requestAgainLabel: @Composable RowScope.() -> Unit = {
        Text(text = "再度許可をリクエスト")
    }
}
