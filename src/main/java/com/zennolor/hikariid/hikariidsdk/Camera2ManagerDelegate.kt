package com.zennolor.hikariid.hikariidsdk

import android.graphics.Bitmap

/**
 * Receives the JPEG preview frames of a [Camera2Manager] as bitmaps.
 */
interface Camera2ManagerDelegate {
    /**
     * Called for each preview frame once it has been turned from JPEG into a bitmap.
     */
    fun previewImage(bmp: Bitmap)
}
