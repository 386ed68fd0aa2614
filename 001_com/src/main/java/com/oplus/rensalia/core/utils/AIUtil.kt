package com.oplus.rensalia.core.utils

import android.content.Context
import com.oplus.aiunit.core.protocol.AIProtocol

object AIUtil {

    /**
     * The protocol of the installed core: from the version name of the package, or the build's own
     * while the package has none.
     */
    @JvmStatic
    fun getCoreSdkVersion(context: Context): Int {
        val versionName = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull()
        return if (versionName.isNullOrEmpty()) AIProtocol.getClientProtocol() else AIProtocol.protocolOf(versionName)
    }
}
