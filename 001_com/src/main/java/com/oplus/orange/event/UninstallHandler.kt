/*
 * Uninstalls a resource as one step of the event handler chain. An installer built for the
 * configuration's type removes the resource at the directory the path provider returns for its id,
 * version and sub-directory. The state manager is updated only after that succeeds. The outcome
 * goes to result.uninstallResult, and the chain continues unless the event has no install
 * configuration.
 */
package com.oplus.orange.event

import android.app.Application
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.orange.data.InstallConfiguration
import com.oplus.orange.config.HandleResult
import com.oplus.orange.interfaceorangeres.IOrangeResPathProvider
import com.oplus.orange.interfaceorangeres.IOrangeResStateManager
import org.koin.core.component.inject

internal class UninstallHandler(private val app: Application) : EventHandler() {
    private val stateManager: IOrangeResStateManager by inject()
    private val pathProvider: IOrangeResPathProvider by inject()

    companion object {
        private const val TAG = "UninstallHandler"
    }

    override fun handle(event: Event, result: HandleResult) {
        LogUtil.debugSanitized(TAG, "handleUninstallEvent ${event.installConf}")
        val installConf: InstallConfiguration? = event.installConf
        if (installConf == null) {
            LogUtil.error(TAG, "installConf is null")
            // Returning here skips super.handle, so later handlers never run and uninstallResult
            // is left untouched.
            return
        }

        // 卸载成功后同步更新资源状态
        try {
            val flag = createInstaller(installConf.type, app).uninstall(
                pathProvider.getResDir(installConf.id, installConf.version, installConf.subInstallDir),
                installConf
            )
            // Resource state is cleared only when the installer reports success. uninstallResult
            // follows the installer's result.
            if (flag) {
                stateManager.uninstall(installConf.id, installConf.version)
            }
            result.uninstallResult = flag
        } catch (e: Exception) {
            LogUtil.error(TAG, "uninstall failed: ${e.message}")
            result.uninstallResult = false
        }

        // 继续分发给下一个处理器
        super.handle(event, result)
    }
}
