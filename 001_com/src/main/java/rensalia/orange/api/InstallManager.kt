/*
 * Declares the contract for managing units keyed by a String id. It covers listing supported
 * ResConfigs, registering, querying installed versions and configurations, installing, launching,
 * uninstalling, destroying and cleanup. It also takes hooks for an InstallListener and an
 * InstallVerifier. register and both launch calls declare InterruptedException.
 */
package rensalia.orange.api

import com.oplus.rensalia.configuration.data.IUnitInstallConfig
import com.oplus.rensalia.orange.data.InstallConfiguration
import com.oplus.rensalia.orange.data.ResConfig
import com.oplus.rensalia.orange.data.ResInstance

interface InstallManager {
    fun getSupportList(): ArrayList<ResConfig>
    @Throws(InterruptedException::class)
    fun register(id: String, config: ResConfig, sampling: Boolean): Int
    fun getLocalInstalledVersion(id: String): Int
    fun getAllInstalledVersion(id: String): List<Int>
    fun getLastConfiguration(id: String): InstallConfiguration?
    fun isLocalInstalled(id: String): Boolean
    fun isLocalFileValid(id: String): Boolean
    fun installAsync(id: String, install: Boolean)
    /**
     * Returns a nullable instance; the overload below that also takes a ResConfig returns the
     * instance paired with an Int.
     */
    fun installSync(id: String, install: Boolean): ResInstance?
    fun installSync(unitId: String, config: ResConfig, install: Boolean): Pair<ResInstance?, Int>
    fun updatePluginDependency()
    @Throws(InterruptedException::class)
    fun launchSync(id: String, async: Boolean): ResInstance?
    @Throws(InterruptedException::class)
    fun launchIdSpecSync(id: String, pluginId: Int): ResInstance?
    fun setListener(listener: InstallListener?)
    /**
     * The verifier supplied here exposes Boolean checks for signature, checksum and unzip result.
     */
    fun setInterceptor(interceptor: InstallVerifier)
    fun uninstallBelowSpec(id:String,version: Int)
    fun uninstallSpecific(id: String,version:Int)
    fun batchUninstall(configs:List<IUnitInstallConfig>)
    fun deleteTrashFile()
    fun getConfigurationVersion(id:String,local:Boolean):Int
    fun getConfigValid(id: String, version:Long):Boolean
    fun getConfigurationFileSize(id: String):Long
    fun destroy(id: String)
    fun initOrange(appId: String, region: String?, test: Boolean)
}
