/*
 * Asks the com.oplus.athena service to free memory when available memory is below the target in an
 * athena config. The two entry points read that config from a UnitRunningConfig and stop when it
 * is missing or disabled. Otherwise they call cleanMemoryWithAthena and then wait 200 ms. One
 * waits by suspending, the other by blocking the thread.
 */
package com.oplus.aiunit.urt.base

import android.app.Application
import android.content.Intent
import com.oplus.rensalia.base.BaseApplication
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.Utils
import com.oplus.rensalia.configuration.data.Athena
import com.oplus.rensalia.configuration.data.UnitRunningConfig
import kotlinx.coroutines.delay

object RuntimeUtils {
    /**
     * @return true if the clean request was sent
     */
    @JvmStatic
    fun cleanMemoryWithAthena(
        context: Application,
        athena: Athena
    ): Boolean {
        val currentMem = Utils.getAvailableMem(context)
        // target is in GiB, converted to bytes
        val target = ((athena.target + 0.1f) * 1073741824L).toLong()
        // No request is sent when memory already meets the target.
        if (currentMem >= target) {
            return false
        }
        LogUtil.i(
            "RuntimeUtils",
            "callAthenaCleanMemory: ${Utils.formatMemGb(currentMem)} < ${Utils.formatMemGb(target)}"
        )
        val intent = Intent("oplus.intent.action.SCENE_CHANGE_NOTIFY")
        intent.setPackage("com.oplus.athena")
        intent.putExtra("caller_package", "com.oplus.aiunit")
        intent.putExtra("reason", athena.reason)
        intent.putExtra("scene", athena.scene)
        // bytes to MiB
        intent.putExtra("target_mem", (target / 1048576L).toInt())
        // An exception from startService is logged and reported as false.
        return runCatching {
            context.startService(intent)
            true
        }.onFailure {
            LogUtil.error("RuntimeUtils", "callAthenaCleanMemory err. ${it.message}")
        }.getOrDefault(false)
    }

    @JvmStatic
    suspend fun clearMemoryForUnitRunning(config: UnitRunningConfig): Boolean {
        val athena = config.runningInfo?.memory?.athena
        LogUtil.i(
            "RuntimeUtils",
            "clearMemoryForUnitRunning: unitName=${config.unitName} athena=${athena}"
        )
        if (athena == null) {
            return false
        }
        if (!athena.enable) {
            return false
        }
        val gCleaned = cleanMemoryWithAthena(BaseApplication.getApplication(), athena)
        // The wait happens even when no request was sent.
        delay(200)
        return gCleaned
    }

    @JvmStatic
    fun clearMemoryForUnitRunningBlock(unitConfig: UnitRunningConfig): Boolean {
        val athena = unitConfig.runningInfo?.memory?.athena
        LogUtil.i(
            "RuntimeUtils",
            "clearMemoryForUnitRunningBlock: unitName=${unitConfig.unitName} athena=${athena}"
        )
        if (athena == null) {
            return false
        }
        if (!athena.enable) {
            return false
        }
        val gCleaned = cleanMemoryWithAthena(BaseApplication.getApplication(), athena)
        // If the sleep is interrupted, the error is logged and the clean result is still returned.
        runCatching {
            Thread.sleep(200)
        }.apply {
            onFailure {
                LogUtil.error("RuntimeUtils", "clearMemoryForUnitRunningBlock: wait error: ${it.message}")
            }
            // This return exits the whole function from inside apply.
            return gCleaned
        }
    }
}
