package rensalia.orange.api

import com.oplus.rensalia.orange.data.InstallConfiguration
import com.oplus.rensalia.orange.data.OError
import com.oplus.rensalia.orange.data.ResInstance

interface InstallListener {
    /**
     * 插件安装成功
     */
    fun onInstallSucceeded(instance: ResInstance, configuration: InstallConfiguration)
    /**
     * Failures carry only an Int id and a text message.
     */
    fun onInstallFailed(pluginId: Int, info: String)
    fun onUninstallFailed(unitId: Int, info: String)
    fun onLaunched(instance: ResInstance)
    /**
     * Unlike the other callbacks, progress is keyed by the String unit id and reported as an
     * OError.
     */
    fun onProgress(unitId: String, progress: OError)
}
