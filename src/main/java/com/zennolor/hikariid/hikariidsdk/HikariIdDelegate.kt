package com.zennolor.hikariid.hikariidsdk

import android.graphics.Bitmap

/**
 * Receives the results of a [HikariIdManager]: preview images, decoding progress, detected IDs and
 * the reasons a decode session cannot run.
 */
interface HikariIdDelegate {
    fun previewImage(bmp: Bitmap)
    fun detected(id: String)
    fun updateProgress(progress: Float)
    fun updateDecodeArea(size: Float)
    /**
     * These last three report why a decode session cannot run, rather than results.
     */
    fun cameraDenied()
    fun unsupportedDevice()
    fun trialDidExpire()
}
