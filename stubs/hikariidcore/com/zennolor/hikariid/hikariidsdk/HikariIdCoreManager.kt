// Stand-in for the HikariID decoder core, whose real library is not available here. It reads a
// plain 12-band stripe code from the luma plane, which is enough to drive the SDK and the app; it
// is not the real light-ID decoder.
package com.zennolor.hikariid.hikariidsdk

import android.content.Context

class HikariIdCoreManager(context: Context) {
    internal var decoderCallback: HikariIdDecoderCallback? = null
    private var coreCallback: HikariCallback? = null
    private var lastId = -1L
    private var count = 0

    fun setHikariIdDecoderCallback(callback: HikariIdDecoderCallback) {
        decoderCallback = callback
    }

    fun initHikariIdCore(callback: HikariCallback) {
        coreCallback = callback
        reset()
    }

    fun uninitHikariIdCore() {
        coreCallback = null
        reset()
    }

    // The stripe code needs neither the exposure range nor the sensor timing.
    fun setAeRange(min: Int, max: Int) {}

    fun setCameraParameter(width: Int, height: Int, scantimeSec: Float) {}

    fun processFrame(timestampMs: Int, y: ByteArray, width: Int, height: Int, step: Int, expTime: Float, iso: Int) {
        // Mean luma of each of 12 equal horizontal bands, top band first.
        val means = (0 until BANDS).map { band ->
            val rows = band * height / BANDS until (band + 1) * height / BANDS
            rows.sumOf { row -> (0 until width).sumOf { x -> y[row * step + x].toInt() and 0xFF }.toLong() }
                .toDouble() / (rows.count() * width)
        }
        if (means.max() - means.min() <= FLAT_LEVELS) {
            reset()
            report(0, 0f, 0L, width, height)
            return
        }
        val mean = means.average()
        val id = means.fold(0L) { bits, m -> (bits shl 1) or if (m > mean) 1L else 0L }
        count = if (id == lastId) count + 1 else 1
        lastId = id
        if (count < FRAMES) {
            report(1, count / FRAMES.toFloat(), id, width, height)
        } else {
            reset()
            report(2, 1f, id, width, height)
        }
    }

    private fun reset() {
        lastId = -1L
        count = 0
    }

    private fun report(detectState: Int, progress: Float, id: Long, width: Int, height: Int) {
        for (callback in listOfNotNull(decoderCallback, coreCallback)) {
            callback.onDetectionResult(detectState, progress, BANDS, id, 0L, width / 2, height / 2)
        }
    }

    private companion object {
        const val BANDS = 12
        const val FRAMES = 5
        const val FLAT_LEVELS = 16
    }
}
