/*
 * Shows the trial-ended message with a back button by delegating to MessageScreen.
 */
package com.example.hikariid.sample.android

import androidx.compose.runtime.Composable
import androidx.navigation.NavController

@Composable
fun TrialDidExpireScreen(navController: NavController) {
    MessageScreen(navController, "試用期間が終了しました", TrialDidExpireScreenContent.backLabel)
}
