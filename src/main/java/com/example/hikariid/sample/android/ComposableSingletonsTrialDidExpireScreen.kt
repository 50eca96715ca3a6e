package com.example.hikariid.sample.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared back button label for the trial-expired screen.
 */
object `ComposableSingletons$TrialDidExpireScreenKt` {
    internal val lambda_1: @Composable RowScope.() -> Unit = {
        Text(text = "戻る")
    }
}
