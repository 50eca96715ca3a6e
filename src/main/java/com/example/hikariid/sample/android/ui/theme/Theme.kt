/*
 * Passes content to MaterialTheme without arguments, so its default colours, typography and shapes
 * apply.
 */
package com.example.hikariid.sample.android.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

// The sample's Material 3 theme.
@Composable
fun hikariIdStandardTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
