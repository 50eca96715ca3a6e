package com.example.hikariid.sample.android

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.view.PixelCopy

/**
 * Copies the activity's window, camera preview included, into a bitmap. The callback gets null
 * when there is no activity or the copy fails.
 */
fun captureBitmapFromActivity(activity: Activity?, callback: (Bitmap?) -> Unit) {
    // With no activity or window the callback gets null at once and no bitmap is created.
    val window = activity?.window ?: return callback(null)
    try {
        val view = window.decorView
        // A view not yet laid out has width or height 0, and createBitmap then throws
        // IllegalArgumentException, which is caught below.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // The result is posted to the main looper, so the callback runs on the main thread
        // whichever thread called this.
        PixelCopy.request(window, bitmap, { result ->
            callback(if (result == PixelCopy.SUCCESS) bitmap else null)
        }, Handler(Looper.getMainLooper()))
    } catch (e: IllegalArgumentException) {
        Log.e("captureBitmap", "Window copy failed", e)
        callback(null)
    }
}

/**
 * Saves the bitmap as a JPEG picture in the device's gallery (MediaStore, Pictures).
 */
fun saveBitmapToGallery(context: Context, bitmap: Bitmap) {
    val values = ContentValues().apply {
        // The millisecond timestamp keeps file names apart between saves.
        put(MediaStore.Images.Media.DISPLAY_NAME, "hikariid_${System.currentTimeMillis()}.jpg")
        put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/HikariID")
    }
    val resolver = context.contentResolver
    // A null URI means the insert was refused, so nothing is written.
    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: run {
        Log.e("saveBitmap", "MediaStore refused the picture")
        return
    }
    resolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
}
