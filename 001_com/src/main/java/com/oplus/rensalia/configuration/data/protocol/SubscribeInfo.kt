/*
 * A subscription record read from a Bundle of package fields and keyed by app and detector names.
 * Missing keys get defaults: empty strings, a version of 0 and levels of -1. Status and timestamp
 * are not read here and keep their defaults until set elsewhere.
 */
package com.oplus.rensalia.configuration.data.protocol

import android.os.Bundle

class SubscribeInfo {

    companion object {
        @JvmStatic
        fun get(info: Bundle): SubscribeInfo {
            return SubscribeInfo().apply {
                appName = info.getString("package::package_name", "")
                appVersion = info.getLong("package::package_version", 0)
                detectName = info.getString("package::detect_name", "")
                sdk = info.getInt("package::sdk_version", -1)
                api = info.getInt("package::unit_api_level", -1)
            }
        }
    }

    var appName = ""
    var appVersion = 0L

    var detectName = ""
    var sdk = 0
    var api = 0
    var status = false
    var timestamp = 0L

    /**
     * For example, app "a" and detector "d" give the key "a::d".
     */
    val key get() = "$appName::$detectName"

    /**
     * A record built from a bundle without a version fails this check, because the version stays
     * 0.
     */
    fun isValid(): Boolean {
        return appName.isNotEmpty() && appVersion > 0 && detectName.isNotEmpty()
    }

    override fun toString(): String {
        return "SubscribeInfo($appName, $appVersion, $detectName, $sdk, $api)"
    }
}
