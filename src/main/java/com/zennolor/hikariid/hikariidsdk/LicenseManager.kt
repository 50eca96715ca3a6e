/*
 * Verifies signed license keys against an RSA public key bundled as a raw resource and records the
 * outcome in status and evaluation. initialize must run before setLicenseKey, since it sets the
 * context and loads the key; without a key every license is ignored. checkOperable then allows use
 * either with a Valid status or within a fixed trial window measured from when this object was
 * first accessed.
 */
package com.zennolor.hikariid.hikariidsdk

import android.content.Context
import android.util.Base64
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import org.json.JSONObject

internal object LicenseManager {
    private const val TRIAL_PERIOD = 300000L // ms
    private lateinit var appContext: Context

    private var licenseInfo : JSONObject? = null
    private var publicKey : PublicKey? = null

    private var status: LicenseStatus = LicenseStatus.None

    fun getStatus() : LicenseStatus {
        return status
    }

    private var evaluation : Boolean = false

    fun getEvaluation() : Boolean {
        return evaluation
    }

    /**
     * Set when the object is first accessed in the process, not when initialize runs.
     */
    private var processStartTime : Long = System.currentTimeMillis()

    fun initialize(context: Context) {
        appContext = context

        // 公開鍵を読み込む
        try {
            val publicKeyStream = appContext.resources.openRawResource(R.raw.public_key)
            val text = publicKeyStream.bufferedReader().use { it.readText() }
            // The PEM armour lines and line breaks are stripped so that only the Base64 body of
            // the X.509 key remains.
            val pem = text
                .replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "")
                .replace("\r", "") // CR
                .replace("\n", "")
            val decoded = Base64.decode(pem, Base64.DEFAULT)
            val keySpec = X509EncodedKeySpec(decoded)
            publicKey = KeyFactory.getInstance("RSA").generatePublic(keySpec)

        } 
        catch (e: Exception) {
            // On failure publicKey stays null, and setLicenseKey later returns before it touches
            // status.
            e.printStackTrace()
        }
    }



    fun setLicenseKey(licenseKey: String) {

        // Any early return or exception before the reset below leaves status and evaluation as
        // they were, so a malformed key does not revoke an earlier valid one.
        try {
            // Base64デコード
            val binary = Base64.decode(licenseKey, Base64.DEFAULT)
            // Keys shorter than the 256-byte trailing signature are ignored.
            if (binary.size < 256) return

            // 末尾256バイトが署名、それ以前が元データ
            val message = binary.copyOfRange(0, binary.size - 256)
            val signature = binary.copyOfRange(binary.size - 256, binary.size)

            // 署名検証
            val pubKey = publicKey ?: return
            val sig = Signature.getInstance("SHA256withRSA")
            sig.initVerify(pubKey)
            sig.update(message)
            if (!sig.verify(signature)) {
                return 
            }

            // JSONにデコード
            val jsonStr = String(message, Charsets.UTF_8)
            licenseInfo = JSONObject(jsonStr)

            // 有効性を検査するための情報を抜き出す
            val bundleId = licenseInfo!!.optString("bundle_id")
            val validFrom = licenseInfo!!.optString("valid_from")
            val validUntil = licenseInfo!!.optString("valid_until")
            val productEvaluation = licenseInfo!!.optBoolean("evaluation", false)

            // 値をいったんクリア
            status = LicenseStatus.None
            evaluation = false

            // bundleIDの検査
            if (bundleId != appContext.packageName) {
                status = LicenseStatus.Invalid
                return
            }

            // validFromの検査
            val now = OffsetDateTime.now()
            // A missing or unparsable date yields null, which skips that bound entirely.
            val validFromStamp : OffsetDateTime? = try {OffsetDateTime.parse(validFrom, DateTimeFormatter.ISO_DATE_TIME)} catch (e: java.lang.Exception) {null}
            val validUtilStamp : OffsetDateTime? = try {OffsetDateTime.parse(validUntil, DateTimeFormatter.ISO_DATE_TIME)} catch (e: java.lang.Exception) {null}

            if (validFromStamp != null && now.isBefore(validFromStamp)) {
                status = LicenseStatus.NotYet
                return
            }

            // validUntilの検査
            if (validUtilStamp != null && now.isAfter(validUtilStamp)) {
                status = LicenseStatus.Expired
                return
            }

            // Dates are checked only here; checkOperable does not re-check them, so a license that
            // expires later in the run stays Valid.
            status = LicenseStatus.Valid
            evaluation = productEvaluation
        }
        catch (e: Exception) {
            e.printStackTrace()
        }

    }


    fun checkOperable() : Boolean {
        if (status == LicenseStatus.Valid) return true

        val now = System.currentTimeMillis()
        // Example: 299999 ms after the start this still returns true, while at 300000 ms it
        // returns false.
        if (now - processStartTime < TRIAL_PERIOD) {
            return true
        }
        return false
    }

}
