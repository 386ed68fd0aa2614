/*
 * Receives UnitRunningConfig lifecycle notifications. Load and update carry the config and a uids
 * list. Removal and staleness carry a nullable unit id. Clear and error have their own callbacks.
 */
package tracking

import com.oplus.rensalia.configuration.data.UnitRunningConfig

interface RunningConfigListener {
    /**
     * uids lists the caller package names.
     */
    fun onConfigLoaded(config: UnitRunningConfig, uids: ArrayList<String>)
    fun onConfigRemoved(unitId: String?)
    fun onConfigCleared()
    fun onConfigError(msg: String?)
    fun onConfigUpdated(config: UnitRunningConfig, uids: ArrayList<String>)
    fun onConfigStale(unitId: String?)
}
