/*
 * Decides which unit id counts as the base unit, from the SoC model prefix, and whether the
 * aiboost library file is absent. Both values are kept in the OKVRW "common" store, so values
 * stored by an earlier run are available as soon as the object is constructed. init refreshes them
 * on the ConfigLoadThreadScope coroutine, and only in the main process. isBaseUnit and
 * isBaseUnitMissing read the volatile fields, so until the refresh lands they return the stored
 * values, or -1 and false when nothing is stored.
 */
package com.oplus.rensalia.configuration.checker

import android.content.Context
import com.oplus.rensalia.base.compat.SystemPropertiesCompat
import com.oplus.rensalia.base.thread.ConfigLoadThreadScope
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.ProcessUtil
import com.oplus.aiunit.configuration.data.base.UnitConfig
import com.oplus.okvrw.OKVRW
import java.io.File
import kotlinx.coroutines.launch

class BaseUnitCheckerImpl(private val context: Context) : IBaseUnitChecker {

    companion object {
        private const val TAG = "BaseUnitCheckerImpl"

        private const val QCOM_PREFIX = "SM"
        private const val MTK_PREFIX = "MT"
        private const val VALUE_QCOM_OAP_ID = 0x900001
        private const val VALUE_MTK_OAP_ID = 0x900002

        // 基座算法文件
        private const val AI_BOOST = "aiboost"
        private const val AIBOOST_PATH = "odm/lib64/lib$AI_BOOST.so"

        private const val KEY_IS_BASE_UNIT_MISSING = "is_base_unit_missing"
        private const val KEY_BASE_UNIT_ID = "base_unit_id"
    }

    private val commonRW = OKVRW.getRW("common")

    /**
     * Volatile because the coroutine in init writes this while callers on other threads read it.
     */
    @Volatile
    private var baseUnitId: Int = commonRW.getInt(KEY_BASE_UNIT_ID, -1)

    @Volatile
    private var baseUnitMissing: Boolean = commonRW.getBoolean(KEY_IS_BASE_UNIT_MISSING, false)

    private fun getAIBoostOapId(): Int {
        val model = SystemPropertiesCompat.socModel
        return when {
            // A model starting with "MT" yields VALUE_MTK_OAP_ID, and an unmatched or empty model
            // yields 0.
            model.startsWith(QCOM_PREFIX) -> VALUE_QCOM_OAP_ID
            model.startsWith(MTK_PREFIX) -> VALUE_MTK_OAP_ID
            else -> 0
        }
    }

    override fun init() {
        // Other processes only log and keep the values read at construction.
        if (ProcessUtil.isMainProcess()) {
            ConfigLoadThreadScope.CONFIG_LOAD.launch {
                getAIBoostOapId().let {
                    if (it != baseUnitId) {
                        baseUnitId = it
                        commonRW.checkKey(it, KEY_BASE_UNIT_ID)
                    }
                }

                val baseUnitFilePath = AIBOOST_PATH
                // True when the file does not exist at AIBOOST_PATH.
                val curValue = !File(baseUnitFilePath).exists()
                // The store is written only when the value changes, matching the id update above.
                if (curValue != baseUnitMissing) {
                    baseUnitMissing = curValue
                    commonRW.putBoolean(KEY_IS_BASE_UNIT_MISSING, curValue)
                }

                LogUtil.debugSanitized(
                    TAG,
                    "baseUnitId=$baseUnitId, baseUnitFilePath=$baseUnitFilePath, isBaseUnitMissing=$baseUnitMissing"
                )
            }
        } else {
            LogUtil.debug(TAG, "only update in main process")
        }
    }

    override fun isBaseUnit(config: UnitConfig): Boolean {
        // Compares against the cached id, so an unrefreshed -1 matches no unit unless a config has
        // id -1.
        return baseUnitId == config.unitId
    }

    override fun isBaseUnitMissing(): Boolean {
        return baseUnitMissing
    }
}
