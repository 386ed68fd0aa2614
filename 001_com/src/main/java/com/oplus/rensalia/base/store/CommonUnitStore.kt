/*
 * Keeps app-wide state in the "common" key-value store, with in-memory caches guarded by the
 * object lock. Config paths, OTA type, OTA version and region are compared with the values stored
 * last time. The update config comes from assets or from a local file, whichever has the newer
 * version. Install records work out the previous and current app version and protocol once per
 * process; getPreAndCurInstallAppRecord depends on getLastRunAppRecord, which reads and caches the
 * last-run record.
 */
package com.oplus.rensalia.base.store

import android.content.Context
import androidx.activity.ComponentActivity
import com.google.gson.reflect.TypeToken
import com.oplus.rensalia.base.AppStatusOwner
import com.oplus.rensalia.base.compat.SystemPropertiesCompat
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.ParseUtil
import com.oplus.rensalia.base.utils.Utils
import com.oplus.rensalia.core.utils.AIUtil
import com.oplus.okvrw.OKVRW
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.io.File

/**
 * 获取基础数据
 */
object CommonUnitStore : KoinComponent {

    /**
     * Opened on first access, and then shared by every method here.
     */
    val commonRW by lazy {
        OKVRW.getRW("common")
    }

    private val appContext by inject<Context>()

    /**
     * Read once from AIUtil.getCoreSdkVersion, then reused as the running app protocol in
     * getPreAndCurInstallAppRecord.
     */
    val serviceProtocol by lazy {
        val serviceVersion = AIUtil.getCoreSdkVersion(appContext)
        LogUtil.info("CommonDataStore", "serviceProtocol = $serviceVersion")
        return@lazy serviceVersion
    }

    @JvmStatic
    fun setInternalConfigPath(configName: String, filePath: String): Boolean {
        // Writes only when the path differs from the stored one, so the return value tells the
        // caller whether anything changed. A config that was never set reads as an empty string.
        if (filePath != getInternalConfigPath(configName)) {
            LogUtil.infoSanitized("CommonDataStore", "setInternalConfigPath:$configName filePath update")
            // The key is the config name plus "_path"; for example, configName
            // "unit_update_config" gives the key that getUpdateConfig reads.
            commonRW.putString("${configName}_path", filePath)
            return true
        }
        return false
    }

    @JvmStatic
    fun getInternalConfigPath(configName: String) =
        commonRW.getString("${configName}_path", "")

    /**
     * Filled by the first getLastRunAppRecord call and never cleared here, so later writes to the
     * stored keys are not seen through it.
     */
    private var lastRunAppRecord: AppRecord? = null

    // 防止重复调用
    private var installAppRecords: Pair<AppRecord, AppRecord>? = null

    private var unitUpdateConfig: UnitUpdateConfig? = null

    @JvmStatic
    fun getUpdateConfig(context: Context): UnitUpdateConfig? {
        // Once a non-null result is cached, the assets and the local file are not parsed again in
        // this process. A null result is not cached, so the next call tries again.
        unitUpdateConfig?.let {
            return it
        }
        val type = object : TypeToken<UnitUpdateConfig>() {}.type
        val updateConfig: UnitUpdateConfig? =
            ParseUtil.parseJsonFromAssets(context, "unit_update_config.json", type)
        val localConfigPath = commonRW.getString("unit_update_config_path", "")
        LogUtil.infoSanitized(
            "CommonDataStore",
            "getUpdateConfig updateConfig" +
                    "${updateConfig?.version} localConfigPath:$localConfigPath",
        )
        var localConfig: UnitUpdateConfig? = null
        // The local file is tried only when a path is stored and the file exists. A parse result
        // of another type becomes null through the safe cast.
        if (!localConfigPath.isNullOrEmpty() && File(localConfigPath).exists()) {
            val type1 = object : TypeToken<UnitUpdateConfig>() {}.type
            localConfig =
                ParseUtil.parseJsonFromFile(File(localConfigPath), type1) as? UnitUpdateConfig
        }
        // With no asset config, the local one is used, and it may be null. Otherwise the local
        // config wins only with a strictly higher version: asset 3 and local 3 gives the asset
        // config, while asset 3 and local 4 gives the local one.
        val config: UnitUpdateConfig? = if (updateConfig == null) {
            localConfig ?: this.unitUpdateConfig
        } else {
            if (localConfig == null || localConfig.version <= updateConfig.version) {
                updateConfig
            } else {
                localConfig
            }
        }
        unitUpdateConfig = config
        LogUtil.info(
            "CommonDataStore",
            "getUpdateConfig updateConfig${config?.randomSettings}",
        )

        return config
    }

    @JvmStatic
    fun getConfigUpdateSuccessTime(): Long {
        return commonRW.getLong("config_update_success_time", 0L)
    }

    /**
     * 判定ota type是否变化
     *
     * @return true 上次ota type与本次不一致。false 一致
     */
    @JvmStatic
    fun isOtaTypeChange(): Boolean {
        val last = commonRW.getInt("last_config_update_ota_type", -1)
        // A negative stored value, including the -1 default when nothing was saved, counts as no
        // change.
        val result = if (last >= 0) {
            (last != SystemPropertiesCompat.getEnvironment())
        } else {
            false
        }
        LogUtil.debug("CommonDataStore", "isOtaTypeChange $result. last = $last")
        return result
    }

    /**
     * 判定ota version是否变化
     *
     * @return true 上次ota version与本次不一致。false 一致
     */
    @JvmStatic
    fun isOtaVersionChange(): Boolean {
        val last = commonRW.getString("last_config_update_ota_version", "") ?: ""
        // An empty stored version, which is the case before anything has been saved, counts as no
        // change.
        val result = if (last.isNotEmpty()) {
            (last != SystemPropertiesCompat.getOtaVersion())
        } else {
            false
        }
        LogUtil.debug("CommonDataStore", "isOtaVersionChange $result.")
        return result
    }

    /**
     * 判定region是否变化
     *
     * @return true 上次与本次不一致。false 一致
     */
    @JvmStatic
    fun isRegionChange(): Boolean {
        val last = commonRW.getString("last_config_update_region", "") ?: ""
        // An empty stored region counts as no change, so only a saved region can report a
        // difference.
        val result = if (last.isNotEmpty()) {
            (last != Utils.getCachedRegion())
        } else {
            false
        }
        LogUtil.debug("CommonDataStore", "isRegionChange $result. last = $last")
        return result
    }

    /**
     * @param isSuccess true 成功 false 失败
     */
    @JvmStatic
    fun refreshAppCheckUpdate(context: ComponentActivity, isSuccess: Boolean) {
        val old = commonRW.getInt("app_check_update_num", 0)
        val max = getUpdateConfig(context)?.maxAppCheckUpdateOneDay ?: 0
        LogUtil.info(
            "CommonDataStore",
            "refreshAppCheckUpdate $isSuccess. old = $old, max = $max",
        )
        // 1.第一次检查 2.达到每日上限 3.成功后 重新记录时间
        if (old == 0 || old >= max || isSuccess) {
            // Example with max 5: a count of 0, a count of 5 or more, or a success stamps the
            // hysteresis time. A count of 5 then restarts at 1, and a count of 2 becomes 3. With
            // max 0, as when no config is found, every call stamps the time and the count stays at
            // 1.
            commonRW.putLong("app_check_update_time_hysteresis", System.currentTimeMillis())
        }
        if (old >= max) {
            commonRW.checkKey(1, "app_check_update_num")
        } else {
            commonRW.checkKey(old + 1, "app_check_update_num")
        }
        // The state and the last check time are written on every call, whatever branch was taken
        // above.
        commonRW.putBoolean("app_check_update_state", isSuccess)
        commonRW.putLong("app_check_update_time", System.currentTimeMillis())
    }

    fun getLastRunAppRecord(): AppRecord {
        // Locks on the object so concurrent callers get one cached record. The first call builds
        // it from the stored version and protocol, both defaulting to 0.
        return synchronized(this) {
            lastRunAppRecord ?: run {
                val version = commonRW.getInt("route_assets_app_version", 0)
                var protocol = 0
                // A failing protocol read is logged and leaves protocol at 0 instead of throwing.
                val getProtocolError = runCatching {
                    protocol = commonRW.getInt("last_run_app_protocol", 0)
                }.exceptionOrNull()
                getProtocolError?.run {
                    LogUtil.info(
                        "CommonDataStore",
                        "getLastRunAppRecord error:$message",
                    )
                }
                AppRecord(version, protocol)
            }.apply {
                lastRunAppRecord = this
                LogUtil.info("CommonDataStore", "getLastRunAppRecord $this")
            }
        }
    }

    /**
     * 记录app安装前后的版本与协议信息,key: pre_install_app_version cur_install_app_version
     * pre_install_app_protocol cur_install_app_protocol
     *
     */
    fun getPreAndCurInstallAppRecord() {
        synchronized(this) {
            // The work runs at most once per process; later calls log the cached pair and return.
            installAppRecords?.let {
                LogUtil.debug("CommonDataStore", "getPreAndCurInstallAppRecord exist $it")
                return
            }
            val appVersionCode = AppStatusOwner.getVersionCode()
            val appProtocol = serviceProtocol
            var preInstallAppVersionCode = commonRW.getInt("pre_install_app_version", 0)
            var preInstallAppProtocol = commonRW.getInt("pre_install_app_protocol", 0)
            // With no stored previous version, it falls back to the last-run version, but only
            // when that differs from the running version.
            if (preInstallAppVersionCode == 0) {
                val lastRunAppRecord = getLastRunAppRecord().version
                if (lastRunAppRecord != appVersionCode) {
                    preInstallAppVersionCode = lastRunAppRecord
                }
            }
            val curInstallAppVersionCode = commonRW.getInt("cur_install_app_version", 0)
            val curInstallAppProtocol = commonRW.getInt("cur_install_app_protocol", 0)
            // Example: stored current 10, running 11, previous 9. The current value differs and
            // the previous differs from the current, so previous becomes 10 and current becomes
            // 11. With stored current 0, the previous value is kept and written as it is.
            if (curInstallAppVersionCode != appVersionCode) {
                if (preInstallAppVersionCode != curInstallAppVersionCode) {
                    preInstallAppVersionCode =
                        if (curInstallAppVersionCode == 0) preInstallAppVersionCode else curInstallAppVersionCode
                    commonRW.checkKey(preInstallAppVersionCode, "pre_install_app_version")
                }
                commonRW.checkKey(appVersionCode, "cur_install_app_version")
            }
            // The protocol follows the same rule as the version above, compared against
            // serviceProtocol.
            if (curInstallAppProtocol != appProtocol) {
                if (preInstallAppProtocol != curInstallAppProtocol) {
                    preInstallAppProtocol =
                        if (curInstallAppProtocol == 0) preInstallAppProtocol else curInstallAppProtocol
                    commonRW.checkKey(preInstallAppProtocol, "pre_install_app_protocol")
                }
                commonRW.checkKey(appProtocol, "cur_install_app_protocol")
            }
            // The first item holds the previous install's version and protocol; the second holds
            // the running build's.
            installAppRecords =
                AppRecord(
                    preInstallAppVersionCode,
                    preInstallAppProtocol,
                ) to AppRecord(appVersionCode, appProtocol)

            LogUtil.debug("CommonDataStore", "getPreAndCurInstallAppRecord $installAppRecords")
        }
    }

    /**
     * 判定app版本与上次运行记录是否不一致
     *
     * @return true 不一致。false 一致
     */
    fun isAppProtocolChanged(): Boolean {
        // Only version codes are compared with the cached last-run record; the protocol is not
        // checked.
        return AppStatusOwner.getVersionCode() != getLastRunAppRecord().version
    }
}
