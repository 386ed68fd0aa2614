/*
 * Stand-in for the cloud config SDK's host chooser com.heytap.nearx.tangramconfig.DynamicAreaHost,
 * which no registry serves: the real one picks the config server of the device's area; here the
 * config server is the URL that the system property debug.tangramconfig.server_url names (a server
 * on this machine), and none when the property is unset.
 */
package com.heytap.nearx.tangramconfig

import android.os.SystemProperties
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class DynamicAreaHost {
    fun host(): HttpUrl? = SystemProperties.get(SERVER_URL_PROPERTY, "").toHttpUrlOrNull()

    companion object {
        const val SERVER_URL_PROPERTY = "debug.tangramconfig.server_url"
    }
}
