/*
 * Holds an account token with device ID and ssoid; brand, country and idc may be null.
 */
package com.platform.usercenter.account.ams.apis.beans

import androidx.annotation.Keep

@Keep
data class AcAccountToken(
    val accessToken: String,
    val deviceId: String,
    val ssoid: String,
    val brand: String?,
    val country: String?,
    val idc: String?
)
