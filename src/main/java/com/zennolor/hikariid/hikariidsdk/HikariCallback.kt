package com.zennolor.hikariid.hikariidsdk

/**
 * One decoder result of the HikariID core: detectState is 0 (no code), 1 (code being read) or
 * 2 (detected), and on detection type is the ID's bit count and id its value.
 */
interface HikariCallback {
    /**
     * progress and zebraX, zebraY come with every state; type and id carry meaning only when
     * detectState is 2.
     */
    fun onDetectionResult(
        detectState: Int,
        progress: Float,
        type: Int,
        id: Long,
        idH: Long,
        zebraX: Int,
        zebraY: Int
    )
}

typealias HikariIdDecoderCallback = HikariCallback
