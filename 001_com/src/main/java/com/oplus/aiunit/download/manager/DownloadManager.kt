/*
 * Coordinates model-file downloads for client apps, keeping one download task per group name in a
 * concurrent map. A request enters through initialize, which may attach a listener to an
 * unfinished task or stop when the network is down. It then goes to handleDownloadRequest, which
 * either only registers units for auto-download, runs an update check first, or calls
 * executeDownload. executeDownload queries the unit files, sums their sizes, stores a new task and
 * then starts it directly, shows a privacy alert, or shows the confirm UI through showDownloadUI.
 * The nested DownloadManagerCallback finally starts or cancels the stored task.
 */
package com.oplus.aiunit.download.manager

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import com.oplus.rensalia.base.AppStatusOwner
import com.oplus.rensalia.base.compat.SwitchCompat
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.NetworkUtil
import com.oplus.aiunit.configuration.IUnitConfigManager
import com.oplus.aiunit.configuration.data.QueryFilter
import com.oplus.aiunit.core.data.SceneName
import com.oplus.rensalia.delegate.AIDelegate
import com.oplus.rensalia.delegate.Pack
import com.oplus.rensalia.delegate.PrivacyPack
import com.oplus.rensalia.delegate.Stamp
import com.oplus.rensalia.download.core.DownloadInfo
import com.oplus.rensalia.download.engine.DownloadEngine
import com.oplus.rensalia.download.manager.CheckUpdateCallback
import com.oplus.rensalia.download.manager.DelegatingDownloadListener
import com.oplus.rensalia.download.manager.GroupCompleteCallback
import com.oplus.rensalia.download.manager.PrivacyAgreedCallback
import com.oplus.rensalia.download.manager.task.AbsDownloadTask
import com.oplus.rensalia.download.manager.task.PriorityDownloadTask
import com.oplus.rensalia.download.manager.task.SimpleDownloadTask
import com.oplus.aiunit.download.ui.activity.DownloadInstallDialogActivity
import com.oplus.rensalia.download.ui.controller.DownloadDialogManager
import com.oplus.rensalia.download.ui.controller.DownloadManagerCallbackBase
import com.oplus.rensalia.download.ui.controller.UIController
import com.oplus.rensalia.downloadmanager.data.AIFile
import com.oplus.rensalia.downloadmanager.data.ClientInfo
import com.oplus.rensalia.downloadmanager.data.DownloadStatus
import com.oplus.rensalia.dratelin.EventScheduler
import com.oplus.aiunit.toolkits.AISettings
import dratelin.event.FreezeEvent
import download.DownloadManagerService
import app.download.request.DownloadRequest
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.util.concurrent.ConcurrentHashMap

/**
 * The engine, scheduler and config manager are Koin lazy injections, so each is resolved on its
 * first access rather than at construction.
 */
internal class DownloadManager(val context: Context) : DownloadManagerService, KoinComponent {
    /**
     * Keyed by group name. Each group has at most one entry, and a later request for a finished
     * group overwrites it in executeDownload.
     */
    val tasks = ConcurrentHashMap<String, AbsDownloadTask>()
    private val downloadEngine: DownloadEngine by inject()
    val drateLin: EventScheduler by inject()
    private val configManager: IUnitConfigManager by inject<IUnitConfigManager>()
    /**
     * Set by handleDownloadRequest once any external non-silent request goes through checkUpdate,
     * and never cleared afterwards.
     */
    @Volatile
    var updateChecked = false
    /**
     * Makes the freeze event in initialize fire once per manager instance.
     */
    @Volatile
    var aiDownloadRegistered = false


    override fun setTaskState(state: Int, fileId: String) {
        downloadEngine.removeFileCache(state, fileId)
    }

    /**
     * Returns the bytes already cached for a unit, and executeDownload adds these up as the
     * downloaded size.
     */
    override fun getTaskProgress(version: Int, fileId: String): Long {
        return downloadEngine.getCacheSize(version, fileId)
    }

    override fun start() {
        downloadEngine.clearOldDownloadFiles()
    }

    /**
     * Cancels the task, drops it from the map so hasTask turns false, and clears the group's
     * background flag in UIController.
     */
    override fun pause(groupName: String) {
        LogUtil.info(TAG, "cancelTask groupName: $groupName")
        tasks[groupName]?.cancel()
        tasks.remove(groupName)
        UIController.setSceneBackground(groupName, false)
    }

    /**
     * Calls retry on an existing task as a side effect and reports true. A missing group gives
     * false with no other action.
     */
    override fun isTaskRunning(groupName: String) = tasks[groupName]?.run {
        retry()
        true
    } ?: false

    /**
     * Maps the engine's group status to an integer code, for example SUCCESS gives 6 and FAIL
     * gives 7, with -1 for any other status. Returns null when no task is stored.
     */
    override fun getDownloadTask(groupName: String) = tasks[groupName]?.let {
        val status = it.downloadEngine.getGroupStatus(it.groupName)
        DownloadInfo().apply {
            name = it.groupName
            this.status = when {
                status.isDownloading() && status != DownloadStatus.NONE -> 4
                status == DownloadStatus.SUCCESS -> 6
                status == DownloadStatus.CANCELED -> 8
                status == DownloadStatus.FAIL -> 7
                else -> -1
            }
            totalBytes = it.totalSize
            downloadedBytes = it.downloadedSize
        }
    }

    /**
     * True only for a stored task that is not finished, so a finished entry does not block a new
     * download.
     */
    override fun hasTask(groupName: String) = tasks[groupName]?.run {
        !finished
    } ?: false

    /**
     * Synchronized so that concurrent requests for the same group cannot both pass the
     * existing-task check and start duplicate work.
     */
    @Synchronized
    override fun initialize(
        context: Context,
        groupName: String,
        request: DownloadRequest,
        info: ClientInfo
    ) {
        if (!aiDownloadRegistered) {
            drateLin.dispatchEvent(
                FreezeEvent("ai_download", 1, true, false)
            )
            aiDownloadRegistered = true
        }
        LogUtil.info(TAG, "execute groupName: $groupName")
        // The listener is wrapped before any use, so callbacks keyed below hold the wrapper, and
        // its hashCode is used as the key.
        request.listener?.let { request.listener = DelegatingDownloadListener(it, this, request) }
        tasks[groupName]?.let {
            if (!it.finished) {
                LogUtil.debug(TAG, "Task $groupName already exists and running")
                // A second request for a running group only adds its listener to that task's
                // callbacks and starts nothing new.
                request.listener?.let { listener -> it.callbacks[listener.hashCode().toString()] = listener }
                return
            }
        }
        if (!NetworkUtil.isNetworkAvailable(context)) {
            LogUtil.warn(TAG, "Network unavailable, cannot start download")
            return
        }
        handleDownloadRequest(context, request, info)
    }


    override fun updateProgress(context: Context, groupType: Int, groupProgress: Long) {
        DownloadDialogManager.showDownloadErrorDialog(context, groupType, groupProgress)
    }

    override fun attach(context: Context) {
        DownloadDialogManager.restoreDialogShow(context)
    }

    // region Download Execution Flow
    /**
     * Phase 2: Core download logic
     */
    fun executeDownload(context: Context, request: DownloadRequest, clientInfo: ClientInfo) {
        // Silent requests never show UI. They either run directly or fail with 121.
        val enableUI = !request.silence
        val extra = request.extras
        // This filter gets filterCloud only, while the auto-download path also sets
        // filterLocalLLM.
        val queryFilter = buildQueryFilter(extra, clientInfo).apply { filterCloud = true }

        // Query unit files
        val unitInfoList = queryFiles(request, queryFilter) ?: run {
            request.listener?.onFail(125)
            return
        }
        if (unitInfoList.isEmpty()) {
            request.listener?.onFail(116)
            return
        }

        if (request.silence && !SwitchCompat.isAutoDownloadEnabled(context)) {
            request.listener?.onFail(121)
            return
        }

        // Calculate total size
        var (totalSize, downloadedSize) = unitInfoList.fold(0L to 0L) { (total, downloaded), unit ->
            val size = unit.fileSize
            total + size to downloaded + getTaskProgress(unit.unitVersion.toInt(), unit.unitId.toString())
        }
        LogUtil.info(TAG, "executeDownload $request enableUI: $enableUI")
        val isAllScene = SceneName.isAllScene(request.sceneName)
        // Any event type other than the two explicit call types counts as an automatic update.
        val isAutoUpdateEvent =
            request.eventType !in arrayOf(
                "SETTINGS_CALL",
                "APP_CALL"
            )
        LogUtil.debug(TAG, "isAllScene: $isAllScene, isAutoUpdateEvent: $isAutoUpdateEvent")

        // When the extras lack a package name, the caller's appName is written into them in place.
        // If extras is null, nothing is written.
        val packageName = extra?.getString("package::package_name")
        if (packageName.isNullOrEmpty()) {
            extra?.putString("package::package_name", clientInfo.appName)
            LogUtil.debug(TAG, "createTask set pkg name: ${clientInfo.appName}")
        }
        // Only an all-scene request from an automatic update event gets the priority task type.
        // Every other request gets the simple task.
        val task = if (isAllScene && isAutoUpdateEvent) {
            PriorityDownloadTask(
                this.context,
                request.groupName,
                request,
                unitInfoList,
                GroupCompleteCallback(this)
            )
        } else {
            SimpleDownloadTask(
                this.context,
                request.groupName,
                request,
                unitInfoList,
                GroupCompleteCallback(this)
            )
        }
        // The task is registered before any UI appears, so pause and hasTask can see it while a
        // dialog is still waiting for the user.
        tasks[request.groupName] = task
        request.listener?.let { listener -> task.callbacks[listener.hashCode().toString()] = listener }

        // Show confirmation UI if needed
        if (enableUI) {
            // While privacy agreement is pending, the download waits. PrivacyAgreedCallback
            // carries the task, the sizes and the client info for whoever continues after the
            // alert.
            if (SwitchCompat.isPrivacyAgreementPending()) {
                // 弹隐私框
                val iBizCallback = PrivacyAgreedCallback(
                    this,
                    context,
                    task,
                    request,
                    unitInfoList,
                    totalSize,
                    downloadedSize,
                    clientInfo
                )
                val privacyBizPack: Pack = PrivacyPack(iBizCallback)
                val stamp = Stamp(
                    "DownloadManager",
                    "ai::processor::ui",
                    "ai::event::show_privacy_alert"
                )
                privacyBizPack.data.putString("package::package_name", clientInfo.appName)
                privacyBizPack.data
                    .putString("package::scene_name", "download")
                AIDelegate.delegate(privacyBizPack, stamp)
            } else {
                // 不需要隐私框，直接展示
                showDownloadUI(
                    context,
                    task,
                    request,
                    unitInfoList,
                    totalSize,
                    downloadedSize,
                    clientInfo
                )
            }
        } else {
            // Silent path: the task runs with the request's own cellular setting, with no
            // confirmation.
            if (SwitchCompat.isAutoDownloadEnabled(context)) {
                task.execute(request.enableCellular)
            } else {
                request.listener?.onFail(121)
            }
        }
    }
    // endregion

    // region Download Request Handling
    /**
     * Phase 1: Process download request validation and configuration
     */
    fun handleDownloadRequest(
        context: Context,
        request: DownloadRequest,
        clientInfo: ClientInfo
    ) {
        val groupName = request.groupName
        LogUtil.info(TAG, "handleDownloadRequest $request")
        // Any non-empty allowAutoDownloads list is passed to the config manager for the caller's
        // app before the request is otherwise handled.
        request.allowAutoDownloads?.takeIf { it.isNotEmpty() }?.let { type ->
            configManager.updateUnitToAutoDownload(type, clientInfo.appName)
        }
        // A silent request from another app creates no task. It only marks the queried units for
        // auto-download and reports onSuccess(0, 0, false), or one of the failure codes.
        if (request.silence && clientInfo.appName != context.packageName) {
            LogUtil.info(TAG, "scheduleAutoDownload by ${clientInfo.appName}")
            val queryFilter =
                buildQueryFilter(request.extras, clientInfo).apply {
                    filterCloud = true
                    filterLocalLLM = true
                }

            val unitInfoList = queryFiles(request, queryFilter)
            if (unitInfoList == null) {
                request.listener?.onFail(125)
            } else if (unitInfoList.isEmpty()) {
                request.listener?.onFail(116)
            } else if (!SwitchCompat.isAutoDownloadEnabled(this.context)) {
                request.listener?.onFail(121)
            } else {
                LogUtil.info(TAG, "scheduleAutoDownload success")
                configManager.updateUnitToAutoDownload(
                    unitInfoList.map { it.unitId },
                    clientInfo.appName
                )
                request.listener?.onSuccess(0, 0, false)
            }
            return
        }
        // The same rule as hasTask: only an unfinished task blocks the request.
        if (hasTask(groupName)) {
            LogUtil.debug(TAG, "Task $groupName already running, skip")
            return
        }

        if (!request.silence && clientInfo.appName != context.packageName) {
            // checkUpdate runs when a check has already been made here or no check is in progress.
            // The request then ends here and is handed to CheckUpdateCallback. A direct
            // fall-through happens only on the first request while a check is already running.
            if (updateChecked || !AISettings.isCheckingUpdate(context)) {
                updateChecked = true
                val callback = CheckUpdateCallback(this, request, context, clientInfo)
                val extras = Bundle().apply {
                    putBoolean("ai::key::disable_toast", true)
                    putString("package::package_name", clientInfo.appName)
                }
                AISettings.checkUpdate(context, callback, extras)
                return
            } else {
                LogUtil.warn(TAG, "handleDownloadRequest after client check update!")
            }
        }
        executeDownload(context, request, clientInfo)
    }

    /**
     * Receives the user's choice from the confirm UI or from skipConfirmUI. mEnableWifi is the
     * mode value chosen in showDownloadUI.
     */
    class DownloadManagerCallback(
        private val mEnableWifi: Int,
        private val context: Context,
        private val request: DownloadRequest,
        private val groupSize: Long,
        private val downloadedSize: Long,
        private val task: AbsDownloadTask,
        private val downloadManager: DownloadManager,
        private val groupName: String,
    ) : DownloadManagerCallbackBase {

        override fun onDownload(sceneName: String, isWifi: Boolean) {
            LogUtil.info(
                TAG,
                "onDownload $sceneName isWifi: $isWifi, type = $mEnableWifi"
            )
            // Only mode 0, an external caller, opens the install dialog activity with total size,
            // left size and a progress callback binder. Modes 1 and 2 go straight to execution.
            when (mEnableWifi) {
                0 -> {
                    val needDownloadSize = groupSize - downloadedSize
                    val downloadInstallConfirmDialogData = Bundle().apply {
                        putBundle("ai::key::download::request", request.toBundle())
                        putLong("download::key::total_size", groupSize)
                        putLong("download::key::left_size", needDownloadSize)
                        putInt(
                            "download::key::dialog_type",
                            2
                        )
                        putBinder(
                            "download::key::callback",
                            UIController.showProgressUICallBinder(null, request)
                        )
                    }
                    UIController.backgroundScenes[request.groupName] = false
                    UIController.startActivitySafely(
                        context,
                        DownloadInstallDialogActivity::class.java.name,
                        downloadInstallConfirmDialogData
                    )
                }
                else -> {
                }
            }
            // In every mode the task starts after any dialog launch. Cellular is allowed exactly
            // when the user is not on Wi-Fi.
            request.enableCellular = !isWifi
            task.execute(!isWifi)
        }

        override fun onCancel(sceneName: String) {
            LogUtil.info(TAG, "handleCancelRequest groupName: $groupName")
            // An empty group name means there is nothing to pause.
            if (groupName.isNotEmpty()) {
                downloadManager.pause(groupName)
            }
        }
    }

    companion object {
        private const val TAG = "DownloadManager"

        /**
         * With extras present, the filter is built only from the bundle and the ClientInfo fields
         * are ignored.
         */
        fun buildQueryFilter(bundle: Bundle?, info: ClientInfo): QueryFilter =
            if (bundle == null) {
                QueryFilter(info.appName, info.appVersion, info.sdkVersion, info.sdkName)
            } else {
                QueryFilter.buildWithExtras(bundle)
            }
    }

    fun queryFiles(
        request: DownloadRequest,
        queryFilter: QueryFilter
    ): List<AIFile>? {
        // sceneName wins over unitName. They are queried with type 0 and type 1 respectively, and
        // the result is null when both are empty.
        return when {
            request.sceneName.isNotEmpty() -> configManager.queryUnitFiles(
                request.sceneName, 0, queryFilter,
                request.unitIdList, request.modelNameList
            )

            request.unitName.isNotEmpty() -> configManager.queryUnitFiles(
                request.unitName,
                1, queryFilter, request.unitIdList, request.modelNameList
            )
            else -> {
                LogUtil.error(TAG, "queryFiles fail for request name invalid")
                null
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        DownloadDialogManager.onConfigurationChanged(newConfig)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only request code 1 is handled, and only the first grant result decides. Empty arrays
        // count as denied.
        if (requestCode == 1) {
            if (grantResults.isNotEmpty() && permissions.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                DownloadDialogManager.onCheckPermissionFinished(true)
            } else {
                DownloadDialogManager.onCheckPermissionFinished(false)
            }
        }
    }


    fun showDownloadUI(
        context: Context,
        task: AbsDownloadTask,
        request: DownloadRequest,
        unitInfoList: List<AIFile>,
        totalSize: Long,
        downloadedSize: Long,
        clientInfo: ClientInfo,
    ) {
        val groupName = request.groupName
        // Calculate estimated time
        val needDownloadSize = totalSize - downloadedSize
        val units = unitInfoList.size.toLong()
        // The estimate adds two terms. With 100 MiB left and 3 units, base1 = 104857600 / 52428800
        // = 2, base2 = 3, so time1 = 3.
        val base1 = if (needDownloadSize <= 50 * 1024 * 1024) 1L else needDownloadSize / (50 * 1024 * 1024)
        val base2 = if (units >= 60) 60L else units
        val time1 = Math.max(base1, base2)
        // The divisor is the whole if-expression. Non-domestic uses 2*1024*1024/3 = 699050 in
        // integer math, so 100 MiB gives 150, against 100 when domestic.
        val time2 = needDownloadSize / if (AppStatusOwner.isDomestic()) 1024 * 1024 else 2 * 1024 * 1024 / 3
        val totalTime = time1 + time2

        // The mode is 2 for the caller matching the literal package name outside the ai_settings
        // scene, 1 for that caller in ai_settings, and 0 for any other caller.
        val i = if ("com.oplus.aiunit" == clientInfo.appName) {
            if (request.sceneName != "ai_settings") 2 else 1
        } else {
            0
        }
        val callback = DownloadManagerCallback(
            i,
            context,
            request,
            totalSize,
            downloadedSize,
            task,
            this,
            groupName
        )
        if (request.skipConfirmUI) {
            // Skipping confirmation starts at once and treats the connection as Wi-Fi unless
            // cellular is validated.
            callback.onDownload(groupName, isWifi = !NetworkUtil.isCellularValidated(context))

        } else {
            val queryFilter = buildQueryFilter(request.extras, clientInfo)
            // The confirm UI gets a flag that is true only when the group's unit info exists and
            // its downloadType is 2. Null info gives false.
            UIController.showConfirmUI(
                context,
                configManager.queryUnitInfoByGroup(
                    groupName,
                    queryFilter,
                    request.getRequestType() == 0
                )
                    ?.downloadType == 2,
                request, totalSize, needDownloadSize, totalTime, callback, clientInfo.appName, i
            )
        }
    }

    /**
     * Cancels every stored task before clearing the map, then clears the engine's own task state.
     */
    override fun release() {
        LogUtil.info(TAG, "release all tasks")
        tasks.forEach { (s, downloadTaskController) -> downloadTaskController.cancel() }
        tasks.clear()
        downloadEngine.clearAllTasks()
    }
}
