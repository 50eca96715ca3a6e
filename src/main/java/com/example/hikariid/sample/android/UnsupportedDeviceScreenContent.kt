/*
 * Holds a row-scoped composable button label showing the Japanese word for "Back".
 */
package com.example.hikariid.sample.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object UnsupportedDeviceScreenContent {
    internal val backLabel: @Composable RowScope.() -> Unit = {
        Text(text = "戻る")
    }
}
