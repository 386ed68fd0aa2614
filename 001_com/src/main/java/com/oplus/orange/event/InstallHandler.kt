/*
 * Installs one resource when an install event reaches this handler. handle resolves the resource
 * id, and validateInstallPreconditions builds an InstallContext from the current configuration,
 * state and paths. performInstall then runs an installer on the copied file, and
 * updateInstallState records INSTALLED or INSTALL_FAILED. Every step reports through the shared
 * HandleResult, where a null installResult marks failure and error holds an OError code. The base
 * handler runs only when an install result exists.
 */
package com.oplus.orange.event

import android.app.Application
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.orange.data.InstallConfiguration
import com.oplus.rensalia.orange.data.InstallState
import com.oplus.rensalia.orange.data.OError
import com.oplus.rensalia.orange.data.ResConfig
import com.oplus.rensalia.orange.data.ResInstance
import com.oplus.rensalia.orange.data.ResType
import com.oplus.orange.config.HandleResult
import com.oplus.orange.entity.OFile
import com.oplus.orange.install.AbsInstaller
import com.oplus.orange.interfaceorangeinstall.IOrangeInstallOperator
import com.oplus.orange.interfaceorangeres.IOrangeResConfigQuery
import com.oplus.orange.interfaceorangeres.IOrangeResPathProvider
import com.oplus.orange.interfaceorangeres.IOrangeResStateManager
import com.oplus.orange.utils.FileUtil
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.io.File

/**
 * Event handler for installing resources.
 *
 * @param app Application context used to create installers.
 */
internal class InstallHandler(private val app: Application) : EventHandler(), KoinComponent {

    /**
     * Koin resolves each injected dependency lazily on first access, so all four must be
     * registered before handle first touches them.
     */
    private val configQuery: IOrangeResConfigQuery by inject()
    private val stateManager: IOrangeResStateManager by inject()
    private val pathProvider: IOrangeResPathProvider by inject()
    private val installOperator: IOrangeInstallOperator by inject()

    companion object {
        private const val TAG = "InstallHandler"
    }

    override fun handle(event: Event, result: HandleResult) {
        // The event's own resId wins, and the id from event.info is only a fallback; if both are
        // null, validation fails with code 40.
        val resId = event.resId ?: event.info?.id
        LogUtil.debug(TAG, "handleInstallEvent $resId")
        // A null context means the error is already stored in result, so nothing is installed and
        // no state is changed.
        val context = validateInstallPreconditions(resId, result) ?: return

        performInstall(context, event.deleteZip, result)
        updateInstallState(context.id, result)
        // A failed install stops here, so super.handle is never reached with a null installResult.
        if (result.installResult == null) return

        super.handle(event, result)
    }

    private fun validateInstallPreconditions(
        resId: String?, result: HandleResult
    ): InstallContext? {
        if (resId == null) {
            result.installResult = null
            result.error = OError(40, "resId is null")
            LogUtil.errorSanitized(TAG, result.error.toString())
            return null
        }

        val state = configQuery.checkCurInstallState(resId)
        val configuration = configQuery.getCurInstallConfiguration(resId)
        val rootDir = pathProvider.getRootDir()
        // A missing configuration or an empty root dir ends validation with code 41, and the
        // message carries both values for diagnosis.
        if (rootDir.isEmpty() || configuration == null) {
            result.installResult = null
            result.error = OError(
                41,
                "[$resId] configuration = $configuration, rootDir = ${LogUtil.sanitize(rootDir)}"
            )
            LogUtil.errorSanitized(TAG, result.error.toString())
            return null
        }

        // Only states whose id is at least that of COPIED can proceed, since earlier states have
        // no copied file to install; anything lower gives code 42.
        if (state.id < InstallState.COPIED.id) {
            result.installResult = null
            result.error = OError(
                42,
                "$resId: state = ${state.id}"
            )
            LogUtil.errorSanitized(TAG, result.error.toString())
            return null
        }

        val copiedPath = configuration.copiedPath
        if (copiedPath.isNullOrEmpty()) {
            result.installResult = null
            result.error = OError(
                43,
                "$resId: copiedPath = $copiedPath"
            )
            LogUtil.errorSanitized(TAG, result.error.toString())
            return null
        }

        // Destructuring takes the configuration's first two components as id and version, which
        // together with subInstallDir select the resource directory.
        val (id, version) = configuration
        val resDir = pathProvider.getResDir(id, version, configuration.subInstallDir)
        if (resDir.isEmpty()) {
            result.installResult = null
            result.error = OError(40, "resDir is null")
            LogUtil.errorSanitized(TAG, result.error.toString())
            return null
        }

        val config = configuration.toResConfig()
        // The copied path becomes resPath and the resource directory becomes installDir in the
        // context, so the installer reads from the copy and writes into the resource directory.
        return InstallContext(resId, id, version, state, configuration, copiedPath, resDir, config)
    }

    private fun performInstall(
        context: InstallContext, deleteZip: Boolean, result: HandleResult
    ): AbsInstaller {
        val installer = createInstaller(context.config.type, app)
        var installResult: ResInstance?
        try {
            // An already INSTALLED resource is reloaded through installCache without zip
            // verification, while any other state does a fresh install followed by
            // verifyAndCleanupZip.
            if (context.state == InstallState.INSTALLED) {
                LogUtil.debug(
                    TAG,
                    "performInstall installCache ${context.config}, ${LogUtil.sanitize(context.resPath)}, ${LogUtil.sanitize(context.installDir)}, $installer"
                )
                installResult =
                    installer.installCache(context.resPath, context.installDir, context.config)
            } else {
                LogUtil.debug(
                    TAG,
                    "performInstall install ${context.config}, ${LogUtil.sanitize(context.resPath)}, ${LogUtil.sanitize(context.installDir)}, $installer"
                )
                installResult =
                    installer.install(context.resPath, context.installDir, context.config)
                installResult = verifyAndCleanupZip(installResult, context.config, context.resPath, deleteZip)
            }
        } catch (e: Exception) {
            // Any exception from installing or verifying is logged and turned into a null result,
            // which updateInstallState then records as a failure.
            LogUtil.error(TAG, "install failed ${e.message}")
            installResult = null
        }
        result.installResult = installResult
        return installer
    }

    private fun updateInstallState(id: String, result: HandleResult) {
        // A null result marks the resource INSTALL_FAILED and sets the generic error code 40; a
        // non-null result marks it INSTALLED.
        if (result.installResult == null) {
            stateManager.checkAndUpdateCurState(
                id,
                InstallState.INSTALL_FAILED
            )
            result.error = OError(40, "install failed")
        } else {
            stateManager.checkAndUpdateCurState(
                id,
                InstallState.INSTALLED
            )
        }
    }

    private fun verifyAndCleanupZip(
        installResult: ResInstance?,
        config: ResConfig,
        resPath: String,
        deleteZip: Boolean
    ): ResInstance? {
        if (installResult == null) return null
        val type = config.type
        // Only ZIP and OAP2 types are verified, and results of any other type are returned
        // unchanged.
        if (type != ResType.ZIP && type != ResType.OAP2) return installResult

        val service = installResult.getService()
        // The result must be an OFile whose service is a File, and installOperator must confirm
        // the unzip; only then, and only when deleteZip is set, is the archive at resPath deleted.
        // For example, a ZIP result whose service is not a File yields null even though install
        // returned something.
        if (installResult is OFile && service is File && installOperator.verifyUnzip(service, config)) {
            if (deleteZip) FileUtil.deleteFile(resPath)
            return installResult
        }

        LogUtil.errorSanitized(TAG, "verifyAndCleanupZip $config failed")
        return null
    }

    /**
     * Carries the validated values from validateInstallPreconditions to performInstall; resId is
     * the event's id, while id and version come from the configuration.
     */
    data class InstallContext(
        val resId: String,
        val id: String,
        val version: Int,
        val state: InstallState,
        val configuration: InstallConfiguration,
        val resPath: String,
        val installDir: String,
        val config: ResConfig
    )
}
