/*
 * Starts the injected InstallManager with Orange.json from the app's private preinstalled
 * directory, all inside one trace section. It returns false when the file is absent or
 * initialization throws, and true otherwise.
 */
package com.oplus.aiunit.urt.core

import android.content.Context
import android.os.Trace
import com.oplus.rensalia.base.utils.LogUtil
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import rensalia.orange.api.InstallManager
import java.io.File

class OrangeWrapper(
    val context: Context

) : KoinComponent {
    /**
     * Resolved lazily through Koin, so the first lookup happens inside runCatching below, and a
     * lookup that throws is mapped to false.
     */
    private val orangeApi: InstallManager by inject()

    /**
     * Init orange with specific config
     * @param isConnected isDevMode
     * @return true if sdk can continue, otherwise false.
     */
    fun initOrangeConfig(isConnected: Boolean): Boolean {
        Trace.beginSection("OrangeWrapper#initOrangeConfig")
        val pluginDir = context.getDir("preinstalled", Context.MODE_PRIVATE)
        val file = File(pluginDir, "Orange.json")
        // This early return ends the trace section itself, because the also block below is never
        // reached on this path.
        if (!file.exists()) {
            LogUtil.debug("OrangeWrapper", "initOrangeConfig error file not exist")
            Trace.endSection()
            return false
        }
        val configPath = file.path
        val dir: String = pluginDir.path
        LogUtil.debug("OrangeWrapper", "initOrangeConfig start")
        // Any throwable is logged and turned into false by getOrDefault, and the also block ends
        // the trace section for both outcomes.
        return kotlin.runCatching {
            orangeApi.initOrange(dir, configPath, isConnected)
            true
        }.onFailure {
            LogUtil.errorSanitized("OrangeWrapper", "initOrangeConfig error ${it.message}")
        }.onSuccess {
            LogUtil.debug("OrangeWrapper", "initOrangeConfig end")
        }.getOrDefault(false).also {
            Trace.endSection()
        }
    }

    companion object {
    }
}
