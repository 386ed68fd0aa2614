/*
 * Holds the calling app's name, version and SDK details. Instances come from a Bundle through
 * fromBundle, which buildInfo simply forwards to, or are updated in place from another instance
 * through clone.
 */
package com.oplus.rensalia.downloadmanager.data

import android.os.Bundle
import androidx.annotation.Keep

/**
 * 封装下载模型所使用传递的额外信息
 */
@Keep
data class ClientInfo (
        var appName: String,
        var appVersion: Long,
        var sdkVersion: Int,
        var sdkName: String
) {
        companion object ClientInfoFactory {
                @JvmStatic
                fun buildInfo(bundle: Bundle): ClientInfo {
                        return fromBundle(bundle)
                }

                @JvmStatic
                fun fromBundle(bundle: Bundle): ClientInfo {
                        // Each key falls back to an empty string or zero, so a Bundle without
                        // these entries still yields a ClientInfo.
                        val appName = bundle.getString("package::package_name", "")
                        val appVersion = bundle.getLong("package::package_version", 0)
                        val sdkVersion = bundle.getInt("package::sdk_version", 0)
                        // The sdk_version_name entry is stored in the sdkName field.
                        val sdkVersionName = bundle.getString("package::sdk_version_name", "")
                        return ClientInfo(appName, appVersion, sdkVersion, sdkVersionName)
                }
        }

        /**
         * Copies every field of info into this instance and returns nothing, so callers must
         * already hold the object to update.
         */
        fun clone(info: ClientInfo) {
                this.appName = info.appName
                this.appVersion = info.appVersion
                this.sdkVersion = info.sdkVersion
                this.sdkName = info.sdkName
        }
}
