package com.zennolor.hikariid.hikariidsdk

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// デバッグ画像表示ボタンの中身
internal val debugCameraImageButtonContent: @Composable RowScope.() -> Unit = {
    Text("デバッグ画像表示")
}
