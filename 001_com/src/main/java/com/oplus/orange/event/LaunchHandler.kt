/*
 * Launches a plugin resource as one step of the event handler chain, either from a fresh install
 * result or from a stored install record. handle picks which source to use. A pre-launch check
 * finds a plugin whose file is a symbolic link with an unreadable or deleted target, and it
 * uninstalls that plugin instead of launching it. Otherwise a launcher built for the resource type
 * runs. Failures are written to result.error with code 50, and the event is passed on to the next
 * handler in every case.
 */
package com.oplus.orange.event

import android.app.Application
import com.oplus.rensalia.base.utils.FileUtil2
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.orange.data.OError
import com.oplus.rensalia.orange.data.ResInstance
import com.oplus.rensalia.orange.data.ResType
import com.oplus.orange.config.HandleResult
import com.oplus.orange.config.UninstallConfig
import com.oplus.orange.interfaceorangeinstall.IOrangeUninstallOperator
import com.oplus.orange.plugin.InstallInfo
import java.io.File
import org.koin.core.component.inject

internal class LaunchHandler(private val app: Application) : EventHandler() {
    /**
     * Koin's inject() resolves lazily, so the operator is looked up only when a broken link forces
     * an uninstall.
     */
    private val uninstallOperator: IOrangeUninstallOperator by inject()

    companion object {
        private const val TAG = "LaunchHandler"
    }

    override fun handle(event: Event, result: HandleResult) {
        // The install result already on HandleResult takes priority over the one carried by the
        // event; only when both are null is the stored record in event.history used.
        val orangeInstallResult = result.installResult ?: event.result
        val history = event.history
        LogUtil.debug(
            TAG,
            "handleLaunchEvent ${LogUtil.sanitize(orangeInstallResult?.toString() ?: "")} ${LogUtil.sanitize(history?.toString() ?: "")}"
        )

        when {
            orangeInstallResult != null -> {
                handleLaunchEntity(orangeInstallResult, result)
            }

            history != null -> {
                handleLaunchHistory(history, result)
            }

            else -> {
                // Neither source is present, so nothing launches; the error does not stop the
                // chain, because super.handle below still runs.
                result.error = OError(50, "no entity or history provided")
            }
        }

        // 继续分发给下一个处理器
        super.handle(event, result)
    }

    /**
     * 检查并处理符号链接
     * @param filePath 完整的文件/目录路径
     * @param pluginId 插件ID
     * @param pluginVersion 插件版本
     * @param result HandleResult
     * @return true表示继续执行后续代码，false表示终止
     */
    private fun checkAndHandleSymbolicLink(
        filePath: String,
        pluginId: String,
        pluginVersion: Int,
        result: HandleResult
    ): Boolean {
        val file = File(filePath)
        // A missing path that is not a symbolic link is left for the launcher to report.
        if (!file.exists() && !FileUtil2.isSymbolicLink(file)) {
            return true // 文件不存在，由后续逻辑处理
        }

        // File.exists follows links, so a dangling link reports false above and still reaches this
        // branch, while an existing regular file skips it and returns true.
        if (FileUtil2.isSymbolicLink(file)) {
            val realPath = FileUtil2.readSymbolicLink(file)
            // An unreadable link and a link whose target is gone are both handled as a broken
            // install: the plugin with the given id and version is uninstalled, and false tells
            // the caller to skip launching.
            if (realPath == null) {
                LogUtil.warnSanitized(
                    TAG,
                    "checkAndHandleSymbolicLink: symbolic link is invalid, uninstalling plugin. filePath=$filePath"
                )
                // 软链已损坏，卸载插件
                uninstallOperator.uninstall(
                    UninstallConfig(id = pluginId, version = pluginVersion)
                )
                result.error = OError(50, "symbolic link is invalid")
                return false
            }
            val sourceFile = File(realPath)
            if (!sourceFile.exists()) {
                LogUtil.warn(
                    TAG,
                    "checkAndHandleSymbolicLink: source file deleted, uninstalling plugin. filePath=${LogUtil.sanitize(filePath)}, realPath=${LogUtil.sanitize(realPath)}"
                )
                // 源文件已删除，卸载插件
                uninstallOperator.uninstall(
                    UninstallConfig(id = pluginId, version = pluginVersion)
                )
                result.error =
                    OError(50, "symbolic link source file deleted")
                return false
            }
        }

        return true
    }

    /**
     * 根据资源类型查找实际文件名
     * @param dir 安装目录
     * @param resType 资源类型
     * @return 实际文件名，如果找不到返回null
     */
    private fun findFileByResType(dir: File, resType: ResType): String? {
        // A directory that cannot be listed gives null here, which the caller treats the same as
        // finding no matching file.
        val files = dir.list() ?: return null

        return when (resType) {
            ResType.APK -> {
                // 查找 .apk 文件
                files.find { it.endsWith(".apk") }
            }

            ResType.ZIP -> {
                // 查找 .zip 文件
                files.find { it.endsWith(".zip") }
            }

            // OAP2 resolves exactly like APK, so the first name ending in .apk is taken.
            ResType.OAP2 -> {
                // 查找 .apk 文件（OAP2格式的APK）
                files.find { it.endsWith(".apk") }
            }

            ResType.FILE -> {
                // FILE takes whichever entry dir.list() yields first; that order is not sorted, so
                // with several entries the choice is not fixed.
                files.firstOrNull()
            }
        }
    }

    /**
     * 检查并处理历史记录中的符号链接
     * @param history 安装信息历史
     * @param result HandleResult
     * @return true表示应该继续执行，false表示应该终止
     */
    private fun checkAndHandleSymbolicLinkForHistory(
        history: InstallInfo,
        result: HandleResult
    ): Boolean {
        // 对于历史记录，需要从installDir中查找符号链接文件
        val dir = File(history.installDir)
        if (!dir.exists() || dir.isFile) {
            return true // 目录不存在或是文件，由后续逻辑处理
        }

        // 根据资源类型查找对应的文件
        val resType = ResType.findById(history.type)
        // For example, a ZIP-type record whose directory holds only an .apk finds no name here, so
        // the launch goes ahead without a link check.
        val fileName = findFileByResType(dir, resType) ?: return true

        val filePath = File(history.installDir, fileName).absolutePath
        // Only the single file picked by type is checked, and the record's id and version are used
        // for any uninstall.
        return checkAndHandleSymbolicLink(filePath, history.id, history.version, result)
    }

    private fun handleLaunchEntity(entity: ResInstance, result: HandleResult) {
        // 检查符号链接
        if (!checkAndHandleSymbolicLink(entity.resPath, entity.config.id, entity.config.version, result)) {
            return
        }

        // The launcher is chosen by the entity config's type; catching Throwable turns errors as
        // well as exceptions into an OError instead of letting them escape the chain.
        val launcher = createLauncher(entity.config.type, app)
        try {
            result.launchResult = launcher.launch(entity)
        } catch (e: Throwable) {
            LogUtil.error(TAG, "handleLaunchEvent failed ${e.message}\n")
            result.error = OError(50, "launch failed: ${e.message}")
        }
        // A launcher that returns null without throwing still counts as a failure, and an error
        // already set, by the catch or earlier, is kept rather than overwritten.
        if (result.launchResult == null && result.error == null) {
            result.error = OError(50, "launch failed")
        }
    }

    private fun handleLaunchHistory(history: InstallInfo, result: HandleResult) {
        // 检查符号链接
        if (!checkAndHandleSymbolicLinkForHistory(history, result)) {
            return
        }

        // The record stores the type as an id, which is mapped back through ResType.findById, and
        // launchInfo is called in place of launch.
        val launcher = createLauncher(ResType.findById(history.type), app)
        try {
            result.launchResult = launcher.launchInfo(history)
        } catch (e: Throwable) {
            LogUtil.error(TAG, "handleLaunchEvent history failed ${e.message}")
            result.error = OError(50, "launch $history failed: ${e.message}")
        }
        if (result.launchResult == null && result.error == null) {
            result.error = OError(50, "launch ${history} failed")
        }
    }
}
