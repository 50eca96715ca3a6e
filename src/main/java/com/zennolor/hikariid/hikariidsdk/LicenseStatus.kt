/*
 * Outcome of checking a signed license key, None before any check completes.
 */
package com.zennolor.hikariid.hikariidsdk

enum class LicenseStatus {
    None,
    Invalid,
    NotYet,
    Expired,
    Valid,
}
