/*
 * Makes sure a resource is registered before the rest of the handler chain runs. With both a full
 * config and a source path, it writes a new registration through the config writer. With only a
 * resource id, it accepts the resource if the config query reports any install state other than
 * UNKNOWN. It calls the next handler only when registration succeeded.
 */
package com.oplus.orange.event

import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.orange.data.InstallState
import com.oplus.rensalia.orange.data.OError
import com.oplus.orange.config.HandleResult
import com.oplus.orange.interfaceorangeres.IOrangeResConfigQuery
import com.oplus.orange.interfaceorangeres.IOrangeResConfigWriter
import org.koin.core.component.inject

internal class RegisterHandler() : EventHandler() {
    companion object {
        private const val TAG = "RegisterHandler"
    }


    private val configQuery: IOrangeResConfigQuery by inject()
    private val configWriter: IOrangeResConfigWriter by inject()

    override fun handle(event: Event, result: HandleResult) {
        val resConf = event.info
        val sourcePath = event.sourcePath
        if (resConf != null && sourcePath != null) {
            val error = configWriter.registerNewConfig(resConf, event.downgrade, sourcePath)
            // The writer's OError is stored even on success, so code 0 leaves a non-null error
            // beside a true flag.
            result.registerResult = error.code == 0
            result.error = error
            LogUtil.debug(TAG, "registerNewConfig result. $error")
        } else {
            val resId = event.resId
            if (resId != null) {
                val state = configQuery.checkCurInstallState(resId)
                if (state != InstallState.UNKNOWN) {
                    result.registerResult = true
                    LogUtil.debug(TAG, "no need register")
                } else {
                    result.registerResult = false
                    result.error = OError(20, "$resId has not registered")
                    LogUtil.error(TAG, "register new need complete config")
                }
            } else {
                result.registerResult = false
                result.error = OError(20, "resId is null. please check!")
                LogUtil.error(TAG, "resId is null")
            }
        }

        // Every failure branch sets registerResult to false, so the chain ends here with
        // result.error describing why.
        if (result.registerResult == true) {
            super.handle(event, result)
        }
    }
}
