/*
 * Keeps the parsed profile list and answers lookups by scanning it for the first entry whose model
 * equals Build.MODEL at call time.
 */
package com.zennolor.hikariid.hikariidsdk

import android.os.Build
import org.json.JSONArray
import org.json.JSONObject

/**
 * The device-profile list: a JSON array of {"model": Build.MODEL, "param": DeviceParam}.
 */
internal object DeviceInfo {
    private var profiles = JSONArray()

    fun updateJson(json: ByteArray) {
        profiles = JSONArray(String(json, Charsets.UTF_8))
    }

    fun isSupported(): Boolean = profile() != null

    /**
     * Call only when isSupported is true; otherwise the !! throws.
     */
    fun getDeviceParamJson(): JSONObject = profile()!!.getJSONObject("param")

    private fun profile(): JSONObject? =
        (0 until profiles.length()).map { profiles.getJSONObject(it) }
            .firstOrNull { it.optString("model") == Build.MODEL }
}
