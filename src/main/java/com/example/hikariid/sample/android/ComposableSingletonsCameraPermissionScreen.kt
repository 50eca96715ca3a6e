package com.example.hikariid.sample.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Holds the button label contents for the camera permission screen as shared lambdas.
 */
object `ComposableSingletons$CameraPermissionScreenKt` {
    internal val lambda_1: @Composable RowScope.() -> Unit = {
        Text(text = "設定を開く")
    }

    /**
     * Label for the button that asks for the camera permission again.
     */
    internal val lambda_2: @Composable RowScope.() -> Unit = {
        Text(text = "再度許可をリクエスト")
    }
}
