/*
 * Keeps a mapping from config names to file paths and tells a single registered listener when a
 * path changes. Reads use the "common" key-value store under the key configName plus "_path".
 * Writes go through CommonUnitStore, and the listener hears the config name only when that call
 * returns true. Only one listener is held at a time, so registering replaces the previous one.
 */
package com.oplus.aiunit.configuration

import com.oplus.rensalia.base.store.CommonUnitStore
import com.oplus.aiunit.update.IConfigUpdateListener
import com.oplus.okvrw.OKVRW
import com.oplus.okvrw.base.KeyValueStore

object PublicRepository {
    private const val TAG = "PublicRepository"
    private const val KEY_APP_SWITCH_CONFIG_PATH = "app_switch_config_path"
    private const val KEY_LOCAL_UNIT_UPDATE_CONFIG_PATH = "unit_update_config_path"
    private const val UPDATE_CONFIG_NAME: String  = "unit_update_config.json"
    private const val KEY_APP_CHECK_UPDATE_TIME = "app_check_update_time"
    private const val KEY_APP_CHECK_UPDATE_HYSTERESIS = "app_check_update_time_hysteresis"
    private const val KEY_APP_CHECK_UPDATE_NUM = "app_check_update_num"
    private const val KEY_APP_CHECK_UPDATE_STATE = "app_check_update_state"
    private const val KEY_SERVICE_SHOW_PRIVACY_TIME = "service_show_privacy_time"
    private const val FILE_SUFFIX = "_path"

    /**
     * Opened lazily on the first read.
     */
    private val commonRW: KeyValueStore by lazy {
        OKVRW.getRW("common")
    }

    /**
     * 获取指定key的对应路径
     * @param configName 配置的key值
     */
    @JvmStatic
    fun getInternalConfigPath(configName: String): String {
        // The key for "foo" is "foo_path", and an unset key yields "".
        return commonRW.getString(configName + FILE_SUFFIX, "")
    }

    /**
     * 记录指定config的路径
     * @param configName 配置的key值
     * @param filePath 文件的路径信息
     */
    @JvmStatic
    fun setInternalConfigPath(configName: String, filePath: String) {
        val updateInternal = CommonUnitStore.setInternalConfigPath(configName, filePath)
        if (updateInternal) {
            // The safe call skips the notification when no listener is registered.
            configUpdateListener?.onConfigUpdated(configName)
        }
    }

    /**
     * Volatile so that a listener set on one thread is seen by setInternalConfigPath on another.
     */
    @Volatile
    private var configUpdateListener: IConfigUpdateListener? = null

    fun registerInternalConfigUpdate(iListener: IConfigUpdateListener) {
        configUpdateListener = iListener
    }

    fun unRegisterInternalConfigUpdate(iListener: IConfigUpdateListener) {
        // Clears the listener whatever argument is passed, so unregistering any listener removes
        // the current one.
        configUpdateListener = null
    }
}
