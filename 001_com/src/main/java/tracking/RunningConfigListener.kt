package tracking

import com.oplus.rensalia.configuration.data.UnitRunningConfig

interface RunningConfigListener {
    /**
     * uids is a star-projected ArrayList, so elements must be cast when read.
     */
    fun onConfigLoaded(config: UnitRunningConfig, uids: ArrayList<*>)
    fun onConfigRemoved(unitId: String)
    fun onConfigCleared()
    fun onConfigError(msg: String)
    fun onConfigUpdated(config: UnitRunningConfig, uids: ArrayList<*>)
    fun onConfigStale(unitId: String?)
}
