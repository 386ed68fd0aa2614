package rensalia.orange.api

import com.oplus.rensalia.orange.data.InstallConfiguration
import com.oplus.rensalia.orange.data.OError
import com.oplus.rensalia.orange.data.ResInstance

interface InstallListener {
    /**
     * 插件安装成功
     */
    fun onInstalled(result: ResInstance, configuration: InstallConfiguration?)
    /**
     * Destroy and uninstall carry only the version and the String unit id.
     */
    fun onDestroyed(version: Int, id: String)
    fun onUninstalled(version: Int, id: String)
    fun onLaunched(result: ResInstance)
    /**
     * A failed install or launch is keyed by the String unit id and reported as an OError.
     */
    fun onError(errorId: String, result: OError)
}
