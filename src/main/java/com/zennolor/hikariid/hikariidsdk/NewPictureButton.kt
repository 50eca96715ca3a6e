/*
 * Renders a Material 3 button with the fixed text "New Picture" that calls onButtonClicked when
 * pressed.
 */
package com.zennolor.hikariid.hikariidsdk

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// 撮影した写真を閉じてプレビューに戻るボタン
@Composable
fun NewPictureButton(onButtonClicked: () -> Unit) {
    Button(onClick = onButtonClicked) {
        Text("New Picture")
    }
}
