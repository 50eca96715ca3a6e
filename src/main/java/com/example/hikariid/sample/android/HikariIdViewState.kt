package com.example.hikariid.sample.android

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * ViewState wrapper helps binding data and interactions from the main sdk object to the UI.
 */
class HikariIdViewState {
    /**
     * Latest preview image. Bitmap image format type.
     */
    val previewImage: MutableState<Bitmap?> = mutableStateOf(null)

    /**
     * Current decoding progress.
     */
    val progressState: MutableState<Float> = mutableStateOf(0.0f)

    /**
     * Contains the decoded ID.
     */
    val detectedId: MutableState<String?> = mutableStateOf(null)

    /**
     * Notifies if camera permission was not granted.
     */
    val cameraDenied: MutableState<Boolean> = mutableStateOf(false)

    /**
     * Notifies if decode session failed to start because the device was deemed unsupported.
     */
    val unsupportedDevice: MutableState<Boolean> = mutableStateOf(false)

    /**
     * Notifies if decode session failed to start because the trial has expired.
     */
    val trialDidExpire: MutableState<Boolean> = mutableStateOf(false)
}
