/*
 * Forwards debug and error messages, optionally with a throwable, unchanged to android.util.Log
 * under the given tag.
 */
package com.zennolor.hikariid.hikariidsdk

import android.util.Log

// SDK のログ出力
internal object MyLog {
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }

    fun e(tag: String, msg: String, throwable: Throwable) {
        Log.e(tag, msg, throwable)
    }
}
