/*
 * Backs a settings screen for two offline model groups, a multimodal group and a vision group, and
 * tracks each group's download and local state. Each group keeps a current AIGCDetailData
 * snapshot. Download listener callbacks, query results and uninstalls change that snapshot, and
 * the changes reach the UI through emitMultimodalGroupData or emitVisionGroupData, which publish
 * on replaying shared flows. updateDetailState compares the snapshot with the sizes and validity
 * reported by UIController, then saves a per-group status in OKVRW storage. initData first
 * publishes the group visibility and item list cached in that storage, then rebuilds both with
 * buildPreferenceItems and saves them again.
 */
package com.oplus.rensalia.settings.viewmodel

import app.aigc.data.AIGCDetailData
import android.app.Application
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.os.StatFs
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.oplus.ai.settingsui.R
import com.oplus.ai.ui.base.util.AppLogger
import com.oplus.ai.ui.base.util.NetworkUtils
import com.oplus.rensalia.download.core.DownloadInfo
import com.oplus.rensalia.download.core.DownloadStatusKt.isFinished
import com.oplus.aiunit.settings.AIGCHomeActivity
import com.oplus.rensalia.settings.common.BaseDownloadListener
import com.oplus.rensalia.settings.common.UIController
import com.oplus.okvrw.OKVRW
import compat.FillLightCompat
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.util.Base64
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import app.download.request.DownloadRequest

/**
 * All download state belongs to one instance. The listener objects are fields, so every callback a
 * download delivers updates this instance's snapshots and flows.
 */
class OfflineLargeViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Holds the Application for string resources, the package manager and the network check.
     */
    val appContext: Application = application

    /**
     * Uses UIController's switch flow unchanged when it is non-null. Only the fallback
     * flowOf(true) goes through distinctUntilChanged and stateIn, and it starts lazily in
     * viewModelScope with true. initData does not read this property; it asks UIController for the
     * flow again.
     */
    val llmSwitchStatus: Flow<Boolean> by lazy {
        UIController.getLlmSwitchStatusFlow() ?: flowOf(true).distinctUntilChanged()
            .stateIn(viewModelScope, SharingStarted.Lazily, true)
    }

    private val storageDelegate = lazy {
        OKVRW.getRW("OFFLINE_UI_SETTINGS")
    }

    /**
     * Delegates to storageDelegate, so the "OFFLINE_UI_SETTINGS" store opens on first access, on
     * whichever thread makes that access.
     */
    private val storage by storageDelegate

    /**
     * Queried once and cached for the life of the ViewModel, so a later change in the supported
     * list is not seen here.
     */
    private val supportedLlmList by lazy {
        UIController.queryLLMSettingsList()
    }

    /**
     * Volatile because listener callbacks and IO coroutines both replace it. Fields such as
     * errCode are also changed in place on the current object before each emit, and the emit then
     * swaps in the object that AIGCDetailData.create returns.
     */
    @Volatile
    private var multimodalState: AIGCDetailData = AIGCDetailData()
    /**
     * With replay = 1 a collector that subscribes late still gets the latest group state. With no
     * extra buffer, emit can suspend while a slow collector has not yet taken the previous value.
     */
    private val multimodalStateEvents = MutableSharedFlow<AIGCDetailData>(replay = 1, extraBufferCapacity = 0)
    val multimodalStateFlow = multimodalStateEvents.asSharedFlow().filterNotNull()

    @Volatile
    private var visionState: AIGCDetailData = AIGCDetailData()
    private val visionStateEvents = MutableSharedFlow<AIGCDetailData>(replay = 1, extraBufferCapacity = 0)
    val visionStateFlow = visionStateEvents.asSharedFlow().filterNotNull()

    /**
     * Maps KEY_GROUP_STATUS_MULTIMODAL and KEY_GROUP_STATUS_VISION to whether that group is shown.
     */
    private val groupVisibleEvents = MutableSharedFlow<Map<String, Boolean>>(replay = 1, extraBufferCapacity = 0)
    val groupVisibleFlow = groupVisibleEvents.asSharedFlow().filterNotNull()

    /**
     * Holds one ItemData per detect name, giving its visibility and enabled flag.
     */
    private val itemDataEvents = MutableSharedFlow<List<ItemData>>(replay = 1, extraBufferCapacity = 0)
    val itemDataFlow = itemDataEvents.asSharedFlow().filterNotNull()

    /**
     * Passed to startMultimodalDownload and queryData. Most callbacks clear errCode and emit a
     * fixed state number. onSuccess and onFail set fields instead and run a full
     * refreshMultimodalState, so updateDetailState re-reads local sizes before the emit.
     */
    private val multimodalListener = object : BaseDownloadListener() {
        override fun onStart(fullSize: Long, offsetSize: Long) {
            AppLogger.d(TAG, "onStart [fullSize = $fullSize, offsetSize = $offsetSize]")
            multimodalState.errCode = 0
            emitMultimodalGroupData(2)
        }

        override fun onProgress(fullSize: Long, offsetSize: Long, speedSize: Long) {
            AppLogger.d(TAG, "onProgress [fullSize = $fullSize, offsetSize = $offsetSize]")
            // For example, fullSize 400 and offsetSize 100 give 25. The result is capped at 99.99
            // below, so a progress callback never reports 100. Only onSuccess sets 100F.
            val percentage =
                if (fullSize <= 0) {
                    0F
                } else {
                    (offsetSize * 100f) / fullSize.toFloat()
                }
            multimodalState.errCode = 0
            emitMultimodalGroupData(2, minOf(percentage, 99.99F))
        }

        override fun onInstall() {
            AppLogger.d(TAG, "onInstall")
            multimodalState.errCode = 0
            emitMultimodalGroupData(3)
        }

        override fun onSuccess(fullSize: Long, downloadSize: Long, timeCostSecond: Boolean) {
            AppLogger.i(TAG, "onSuccess [fullSize = $fullSize, downloadSize = $downloadSize]")
            multimodalState.errCode = 0
            multimodalState.downloadedPercentage = 100F
            multimodalState.downloadState = 4
            refreshMultimodalState()
        }

        // Unlike onProgress, this passes the percentage on without the 99.99 cap.
        override fun onPrepare(fullSize: Long, offsetSize: Long) {
            AppLogger.d(TAG, "onPrepare [fullSize = $fullSize, offsetSize = $offsetSize]")
            val percentage = if (fullSize <= 0) 0F else (offsetSize * 100f) / fullSize.toFloat()
            multimodalState.errCode = 0
            emitMultimodalGroupData(2, percentage)
        }

        override fun onCancel() {
            AppLogger.i(TAG, "onCancel")
            multimodalState.errCode = 0
            emitMultimodalGroupData(1)
        }

        override fun onFail(code: Int) {
            AppLogger.w(TAG, "multimodal group download fail, code = $code")
            // Codes 100 and 101 map to errCode 1, and any other code maps to 2. Because errCode
            // ends up above 0, emitMultimodalGroupData turns whatever state refreshMultimodalState
            // computes into 6. That includes code 116, even though code 116 first sets
            // downloadState to 4.
            multimodalState.errCode = when (code) {
                100, 101 -> 1
                else -> 2
            }
            multimodalState.downloadState = when (code) {
                116 -> 4
                else -> 6
            }
            refreshMultimodalState()
        }

        // Sends the query result to checkMultimodalDownloadInfo, which decides between a plain
        // refresh and a restore-style emit.
        override fun onQuery(info: DownloadInfo?) {
            super.onQuery(info)
            AppLogger.i(TAG, "onQuery $info ")

            checkMultimodalDownloadInfo(info)
        }
    }

    private val multimodalQueryListener = object : BaseDownloadListener() {
        override fun onQuery(info: DownloadInfo?) {
            super.onQuery(info)
            AppLogger.i(TAG, "onQuery $info ")
            checkMultimodalDownloadInfo(info)
        }
    }

    /**
     * Same callback handling as multimodalListener, applied to visionState and the vision flow.
     */
    private val visionListener = object : BaseDownloadListener() {
        override fun onStart(fullSize: Long, offsetSize: Long) {
            AppLogger.d(TAG, "onStart [fullSize = $fullSize, offsetSize = $offsetSize]")
            visionState.errCode = 0
            emitVisionGroupData(2)
        }

        override fun onProgress(fullSize: Long, offsetSize: Long, speedSize: Long) {
            AppLogger.d(TAG, "onProgress [fullSize = $fullSize, offsetSize = $offsetSize]")
            val percentage = if (fullSize <= 0) {
                0F
            } else {
                (offsetSize * 100f) / fullSize.toFloat()
            }
            visionState.errCode = 0
            emitVisionGroupData(2, minOf(percentage, 99.99F))
        }

        override fun onInstall() {
            AppLogger.d(TAG, "onInstall")
            visionState.errCode = 0
            emitVisionGroupData(3)
        }

        override fun onSuccess(fullSize: Long, downloadSize: Long, timeCostSecond: Boolean) {
            AppLogger.i(TAG, "onSuccess [fullSize = $fullSize, downloadSize = $downloadSize]")
            visionState.errCode = 0
            visionState.downloadedPercentage = 100F
            visionState.downloadState = 4
            refreshVisionState()
        }

        override fun onPrepare(fullSize: Long, offsetSize: Long) {
            AppLogger.d(TAG, "onPrepare [fullSize = $fullSize, offsetSize = $offsetSize]")
            val percentage = if (fullSize <= 0) 0F else (offsetSize * 100f) / fullSize.toFloat()
            visionState.errCode = 0
            emitVisionGroupData(2, percentage)
        }

        override fun onCancel() {
            AppLogger.i(TAG, "onCancel")
            visionState.errCode = 0
            emitVisionGroupData(1)
        }

        // Same code mapping as the multimodal onFail. Any failure sets errCode above 0, so the
        // refresh emits state 6.
        override fun onFail(code: Int) {
            AppLogger.w(TAG, "vision group download fail, code = $code")
            visionState.errCode = when (code) {
                100, 101 -> 1
                else -> 2
            }
            visionState.downloadState = when (code) {
                116 -> 4
                else -> 6
            }
            refreshVisionState()
        }

        override fun onQuery(info: DownloadInfo?) {
            super.onQuery(info)
            AppLogger.i(TAG, "onQuery $info ")

            checkVisionDownloadInfo(info)
        }
    }

    private val visionQueryListener = object : BaseDownloadListener() {
        override fun onQuery(info: DownloadInfo?) {
            super.onQuery(info)
            AppLogger.i(TAG, "onQuery $info ")
            checkVisionDownloadInfo(info)
        }
    }

    /**
     * If info is null, its status fails isFinished, or the network is unavailable, this clears
     * errCode and does a full refresh. Otherwise it runs updateDetailState only for its side
     * effects and ignores the returned state. It then overrides totalSize with info.totalBytes and
     * emits state 3 when info.status is 5, or state 2 for any other status.
     */
    private fun checkMultimodalDownloadInfo(info: DownloadInfo?) {
        AppLogger.d(TAG, "checkMultimodalDownloadInfo $info ")
        // 如果下载状态为true则触发重启恢复下载
        val exeDryRun = info != null && isFinished(info.status)
        if (!exeDryRun || !NetworkUtils.isNetworkAvailable(appContext)) {
            multimodalState.errCode = 0
            refreshMultimodalState()
            return
        }
        AppLogger.i(TAG, "restoreMultimodalDownloadCheck  $info")
        updateDetailState(multimodalState, MULTIMODAL_GROUP)
        // A totalBytes of 0 or less gives 0 here instead of dividing by zero.
        val bytesPercentage = if (info != null && info.totalBytes > 0) {
            multimodalState.totalSize = info.totalBytes
            (info.downloadedBytes * 100f) / info.totalBytes
        } else {
            0F
        }
        // The percentage comes from the reported bytes, not from the detail. For example,
        // downloadedBytes 150 of totalBytes 600 emits 25. The downloadSize pair is always true to
        // 1L here.
        emitMultimodalGroupData(
            downloadState = if (info != null && 5 == info.status) {
                3
            } else {
                2
            },
            percentage = bytesPercentage,
            downloadSize = true to 1L
        )
    }

    /**
     * Mirrors checkMultimodalDownloadInfo for the vision group and its snapshot.
     */
    private fun checkVisionDownloadInfo(info: DownloadInfo?) {
        AppLogger.d(TAG, "checkVisionDownloadInfo $info ")
        // 如果下载状态为true则触发重启恢复下载
        val exeDryRun = info != null && isFinished(info.status)
        if (!exeDryRun || !NetworkUtils.isNetworkAvailable(appContext)) {
            visionState.errCode = 0
            refreshVisionState()
            return
        }
        AppLogger.i(TAG, "restoreVisionDownloadCheck  ")
        updateDetailState(visionState, VISION_GROUP)
        val bytesPercentage = if (info != null && info.totalBytes > 0) {
            visionState.totalSize = info.totalBytes
            (info.downloadedBytes * 100f) / info.totalBytes
        } else {
            0F
        }
        emitVisionGroupData(
            downloadState = if (info != null && 5 == info.status) {
                3
            } else {
                2
            },
            percentage = bytesPercentage,
            downloadSize = true to 1L
        )
    }

    /**
     * Null until loadGroupStatus runs. After that it holds NO_STATUS when nothing was saved, or
     * the state last passed to saveGroupStatus: updateDetailState saves 0, 1 or 2, and
     * uninstallGroup saves 0.
     */
    private var multimodalGroupStatus: Int? = null
    private var visionGroupStatus: Int? = null
    /**
     * Public flags that buildPreferenceItems resets to false for the groups it checks. They become
     * true only when one of the group's items is valid on the device.
     */
    var multimodalChecked = false
    var visionChecked = false

    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO

    /**
     * Reads both statuses from storage under KEY_GROUP_STATUS_PREFIX keys, using NO_STATUS as the
     * default, and overwrites both in-memory fields.
     */
    private fun loadGroupStatus() {
        val map = hashMapOf<String, Int>()
        map[KEY_GROUP_STATUS_MULTIMODAL] =
            storage.getInt("$KEY_GROUP_STATUS_PREFIX$KEY_GROUP_STATUS_MULTIMODAL", NO_STATUS)
        map[KEY_GROUP_STATUS_VISION] =
            storage.getInt("$KEY_GROUP_STATUS_PREFIX$KEY_GROUP_STATUS_VISION", NO_STATUS)
        multimodalGroupStatus = map[KEY_GROUP_STATUS_MULTIMODAL] ?: NO_STATUS
        visionGroupStatus = map[KEY_GROUP_STATUS_VISION] ?: NO_STATUS
    }

    /**
     * Runs on IO and publishes twice. The cached visibility and items go out first so the screen
     * can show the last known layout. The rebuilt data follows and replaces it, because each flow
     * replays only its newest value.
     */
    fun initData() {
        AppLogger.i(TAG, "init data")
        viewModelScope.launch(ioDispatcher) {
            val recordTime = System.currentTimeMillis()

            // loadSavedGroupVisible always returns both keys, so this map is never empty and is
            // always emitted, with false for any group never stored. savedItem is empty when
            // nothing was stored or decoding failed.
            val savedGroup = loadSavedGroupVisible()
            val savedItem = loadSavedItemData()
            AppLogger.d(TAG, "load saved data cost time = ${System.currentTimeMillis() - recordTime}, savedGroup $savedGroup, savedItem $savedItem")
            if (savedGroup.isNotEmpty()) {
                groupVisibleEvents.emit(savedGroup)
            }
            if (savedItem.isNotEmpty()) {
                itemDataEvents.emit(savedItem)
            }

            val switchRecordTime = System.currentTimeMillis()
            // first() suspends until UIController's flow produces a value. When there is no flow,
            // the switch counts as on.
            val llmSwitchStatus = UIController.getLlmSwitchStatusFlow()?.first() ?: true
            val (populatedGroupData, populatedItemData) = initLlmPreferencesList(llmSwitchStatus)
            AppLogger.d(TAG, "initPreferenceData cost time = ${System.currentTimeMillis() - switchRecordTime}")

            groupVisibleEvents.emit(populatedGroupData)
            // Stores each group's visibility under KEY_GROUP_VISIBLE_PREFIX so the next initData
            // can emit it at once.
            for ((groupKey, visible) in populatedGroupData) {
                storage.putBoolean("$KEY_GROUP_VISIBLE_PREFIX$groupKey", visible)
            }
            // The rebuilt list is published first and then serialised into storage for the next
            // start.
            itemDataEvents.emit(populatedItemData)
            saveItemData(populatedItemData)
            AppLogger.i(TAG, "initLlmPreferencesList cost total time = ${System.currentTimeMillis() - recordTime}")
        }
    }

    /**
     * Loads the saved group statuses off the main thread. initLlmPreferencesList reloads them as
     * well, so building the item list does not depend on this coroutine having finished.
     */
    init {
        viewModelScope.launch(ioDispatcher) {
            AppLogger.i(TAG, "init")
            loadGroupStatus()
        }
    }

    override fun onCleared() {
        super.onCleared()
        AppLogger.i(TAG, "onCleared")
    }

    /**
     * Reconciles a detail with UIController's need size, local size and local validity for the
     * group. It works out a version value, saves the matching group status, writes sizes,
     * percentage, versionState, localEnable and possibly errCode into the detail in place, and
     * returns the download state the caller should emit. It does not emit anything itself.
     */
    fun updateDetailState(detail: AIGCDetailData, groupName: String): Int {
        var downloadState = detail.downloadState
        // 检查并更新当前本地文件大小及校验结果
        val itemNeedDownloadSize = UIController.getNeedDownloadSize(groupName)
        val localSize = UIController.getLocalFileSize(groupName)
        val localValid = UIController.checkLocalValid(groupName)
        val version: Int
        val needSaveStatus: Boolean
        // When the group is valid locally, any state other than 2, 6 or 3 becomes 4. Version is 1
        // when more bytes are needed. It is 2 when none are needed and the state is not 3, and 0
        // otherwise. For example, state 1 with need size 0 gives state 4, version 2 and saved
        // status 1.
        if (localValid) {
            if (downloadState != 2 &&
                downloadState != 6 &&
                downloadState != 3
            ) {
                downloadState = 4
            }
            version = if (itemNeedDownloadSize <= 0L) {
                if (itemNeedDownloadSize == 0L && downloadState != 3) {
                    2
                } else {
                    0
                }
            } else {
                1
            }
            needSaveStatus = true
        } else {
            // When the group is not valid locally, this decides from its scene names and its saved
            // status whether it still counts as having usable content. It picks the scene list and
            // the saved status that belong to the group.
            val sceneNames = mutableListOf<String>()
            val sceneState = when (groupName) {
                MULTIMODAL_GROUP -> {
                    sceneNames.addAll(multimodalSceneNames)
                    multimodalGroupStatus
                }

                VISION_GROUP -> {
                    sceneNames.addAll(visionSceneNames)
                    visionGroupStatus
                }

                else -> {
                    null
                }
            }
            // isValid is null when no status is known, either because the group is unknown or
            // because statuses are not loaded yet. A null result skips saving. A saved status of 2
            // returns true at once, without asking UIController.
            val isValid: Boolean? = when {
                sceneState == null -> {
                    AppLogger.d(TAG, "sceneState is null sceneName:$groupName")
                    null
                }

                sceneNames.isEmpty() -> {
                    false
                }

                sceneState == 2 -> {
                    true
                }

                else -> {
                    // The block returns true at the first valid scene that has both local bytes
                    // and bytes still needed. Otherwise it depends on whether any scene was valid
                    // at all. For example, saved status 1 and one valid scene with localSize 0
                    // gives true, then version 1, then saved status 2.
                    val validSceneNames = UIController.checkLocalValid(sceneNames)
                    AppLogger.d(TAG, "isInvalidGroupUpdate valid sceneNames:$validSceneNames")
                    run were_group_had_valid_scene_name@{
                        var hadAvailable = false
                        for (name in sceneNames) {
                            val valid = validSceneNames?.get(name)
                            if (valid == true) {
                                hadAvailable = true
                                val itemDownloadSize = UIController.getNeedDownloadSize(name)
                                val itemLocalSize = UIController.getLocalFileSize(name)
                                AppLogger.d(
                                    TAG,
                                    "groupName = $groupName, sceneName = $name, " +
                                            "itemNeedDownloadSize = $itemDownloadSize, localSize = $itemLocalSize"
                                )
                                if (itemLocalSize > 0 && itemDownloadSize > 0) {
                                    return@were_group_had_valid_scene_name true
                                }
                            }
                        }
                        // A valid scene is not enough when the saved status is 0 or NO_STATUS; the
                        // group then counts as not valid.
                        if (hadAvailable && (sceneState == 0 || sceneState == NO_STATUS)) {
                            false
                        } else {
                            hadAvailable
                        }
                    }
                }
            }
            version = if (isValid == true) 1 else 0
            // 结果未知时不保存分组状态
            needSaveStatus = isValid != null
        }
        // Converts version to the stored group status: version 1 is saved as 2, version 2 as 1,
        // and anything else as 0. A saved 2 later makes the invalid branch return true straight
        // away.
        val state = when (version) {
            1 -> 2
            2 -> 1
            else -> 0
        }
        if (needSaveStatus) {
            saveGroupStatus(state, groupName)
        }
        // totalSize is always recomputed here as local plus needed bytes. Callers such as
        // checkMultimodalDownloadInfo may overwrite it afterwards.
        detail.localSize = localSize
        detail.needDownloadSize = itemNeedDownloadSize
        detail.totalSize = localSize + itemNeedDownloadSize
        // The local fraction is filled in only when no percentage is set yet. For example,
        // localSize 300 and needDownloadSize 100 give 300 * 100 / 400 = 75.
        if (detail.downloadedPercentage == 0f && localSize > 0 && itemNeedDownloadSize > 0) {
            detail.downloadedPercentage = localSize * 100F / (localSize + itemNeedDownloadSize)
            AppLogger.i(TAG, "updateDetailState[$groupName]: percentage is ${detail.downloadedPercentage}")
        }
        detail.versionState = version
        detail.localEnable = localValid
        AppLogger.i(TAG, "updateDetailState[$groupName]: $localSize $localValid")
        // UIController's error code is used only when the detail has none yet, and is mapped the
        // same way as in onFail: 100 and 101 become 1, anything else 2.
        val errCode = UIController.getLLMDownloadErrorCode(groupName)
        if (detail.errCode == 0 && errCode != 0) {
            detail.errCode = when (errCode) {
                100, 101 -> 1
                else -> 2
            }
        }
        // Version 2 requires a state other than 3, and the valid branch already raised the other
        // states to 4. So this step only turns 2 or 6 into 4, when the group is valid locally and
        // needs no bytes. For example, state 2 with need size 0 returns 4.
        downloadState = if (localValid && version == 2 && downloadState != 4) {
            4
        } else {
            downloadState
        }
        return downloadState
    }

    /**
     * Runs after a success, a failure, or a query that takes the plain path. It emits the
     * recomputed state with the percentage the detail now holds.
     */
    fun refreshMultimodalState() {
        val state = updateDetailState(multimodalState, MULTIMODAL_GROUP)
        emitMultimodalGroupData(state, multimodalState.downloadedPercentage)
    }

    fun refreshVisionState() {
        val state = updateDetailState(visionState, VISION_GROUP)
        emitVisionGroupData(state, visionState.downloadedPercentage)
    }

    /**
     * Stops with error dialog type 1 when free storage is short. It also refuses when the state is
     * neither 2 nor 3 and UIController reports no bytes to download. Otherwise it starts a
     * download whose callbacks go to multimodalListener.
     */
    @Suppress("LongMethod")
    fun startMultimodalDownload(currentActivity: AIGCHomeActivity, notify: Boolean) {
        val shortageSize = getShortageSize(MULTIMODAL_GROUP)
        if (shortageSize > 0) {
            UIController.showErrorDialog(currentActivity, 1, shortageSize)
            return
        }
        val downloadState = multimodalState.downloadState
        if (downloadState != 2 &&
            downloadState != 3 &&
            UIController.getNeedDownloadSize(MULTIMODAL_GROUP) == 0L
        ) {
            Log.i(
                LOG_TAG,
                "$MULTIMODAL_GROUP cannot download because state = $downloadState, needDownloadSize=0"
            )
            return
        }
        // notify turns on the progress UI and turns off retry. The later assignment leaves
        // allowResume true for either value of notify.
        val request = DownloadRequest().apply {
            sceneName = MULTIMODAL_GROUP
            this.enableProgressUI = notify
            allowResume = !notify
            allowResume = true
            listener = multimodalListener
            allowRetry = !notify
            // Extras carry the group's display string under KEY_NOTIFICATION_MODEL_NAME.
            extras = Bundle().apply {
                putString(
                    KEY_NOTIFICATION_MODEL_NAME,
                    appContext.getString(R.string.offline_large_model_multimodal_group)
                )
            }
        }
        UIController.startDownload(currentActivity, request)
    }

    /**
     * Same checks and request as startMultimodalDownload, using the vision group, visionState and
     * visionListener.
     */
    @Suppress("LongMethod")
    fun startVisionDownload(currentActivity: AIGCHomeActivity, notify: Boolean) {
        val shortageSize = getShortageSize(VISION_GROUP)
        if (shortageSize > 0) {
            UIController.showErrorDialog(currentActivity, 1, shortageSize)
            return
        }
        val downloadState = visionState.downloadState
        if (downloadState != 2 &&
            downloadState != 3 &&
            UIController.getNeedDownloadSize(VISION_GROUP) == 0L
        ) {
            Log.i(
                LOG_TAG,
                "$VISION_GROUP cannot download because state = $downloadState, needDownloadSize=0"
            )
            return
        }
        val request = DownloadRequest().apply {
            sceneName = VISION_GROUP
            this.enableProgressUI = notify
            allowResume = !notify
            allowResume = true
            listener = visionListener
            allowRetry = !notify
            extras = Bundle().apply {
                putString(
                    KEY_NOTIFICATION_MODEL_NAME,
                    appContext.getString(R.string.offline_large_model_visual_group)
                )
            }
        }
        UIController.startDownload(currentActivity, request)
    }

    /**
     * Runs on IO. For a name other than the two groups, uninstall and saveGroupStatus still run,
     * but no state is reset or emitted.
     */
    fun uninstallGroup(sceneName: String) {
        AppLogger.i(TAG, "uninstall group: $sceneName")
        viewModelScope.launch(ioDispatcher) {
            UIController.uninstall(sceneName)
            // Waits 500 ms after UIController.uninstall before saving status 0 and resetting the
            // snapshot.
            delay(500)
            saveGroupStatus(0, sceneName)
            // Sets needDownloadSize to the old totalSize, so the whole group shows as needing
            // download. Because versionState is now 0, the state 1 emit is not raised to 4.
            when (sceneName) {
                MULTIMODAL_GROUP -> {
                    multimodalState.apply {
                        needDownloadSize = totalSize
                        downloadedPercentage = 0f
                        localSize = 0
                        localEnable = false
                        versionState = 0
                        downloadState = 1
                    }
                    emitMultimodalGroupData(1)
                }

                VISION_GROUP -> {
                    visionState.apply {
                        needDownloadSize = totalSize
                        downloadedPercentage = 0f
                        localSize = 0
                        localEnable = false
                        versionState = 0
                        downloadState = 1
                    }
                    emitVisionGroupData(1)
                }
            }
        }
    }

    /**
     * Queries with the full download listener, so the result reaches check*DownloadInfo through
     * onQuery. Any other name does nothing.
     */
    fun queryData(sceneName: String) {
        viewModelScope.launch(ioDispatcher) {
            Log.d(LOG_TAG, "start query data: $sceneName")
            when (sceneName) {
                MULTIMODAL_GROUP -> UIController.queryByName(sceneName, multimodalListener)
                VISION_GROUP -> UIController.queryByName(sceneName, visionListener)
                else -> {}
            }
        }
    }

    /**
     * Updates the in-memory status first, so later updateDetailState and buildPreferenceItems
     * calls see it without re-reading storage. For an unknown group name neither the field nor
     * storage changes, and a warning is logged.
     */
    fun saveGroupStatus(state: Int, groupName: String) {
        when (groupName) {
            MULTIMODAL_GROUP -> multimodalGroupStatus = state
            VISION_GROUP -> visionGroupStatus = state
            else -> {}
        }
        when (groupName) {
            MULTIMODAL_GROUP -> storage.checkKey(state, "$KEY_GROUP_STATUS_PREFIX$KEY_GROUP_STATUS_MULTIMODAL")
            VISION_GROUP -> storage.checkKey(state, "$KEY_GROUP_STATUS_PREFIX$KEY_GROUP_STATUS_VISION")
            else -> {
                AppLogger.w(TAG, "group name is unsupported")
            }
        }
    }

    /**
     * Always returns both group keys, defaulting to false when nothing was stored.
     */
    private fun loadSavedGroupVisible(): Map<String, Boolean> {
        val groupMap = hashMapOf<String, Boolean>()
        groupMap[KEY_GROUP_STATUS_MULTIMODAL] =
            storage.getBoolean("$KEY_GROUP_VISIBLE_PREFIX$KEY_GROUP_STATUS_MULTIMODAL", false)
        groupMap[KEY_GROUP_STATUS_VISION] =
            storage.getBoolean("$KEY_GROUP_VISIBLE_PREFIX$KEY_GROUP_STATUS_VISION", false)
        return groupMap
    }

    /**
     * Reads the Base64 string, decodes it with Java serialisation into a list, and indexes the
     * list by ItemData.key. It returns the items in allSceneItems order and skips keys that were
     * not saved. Any failure, such as bad Base64, an incompatible stream or a failed cast, is
     * logged and gives an empty list.
     */
    private fun loadSavedItemData(): List<ItemData> {
        return kotlin.runCatching {
            val itemDataSavedEncodeString = storage.getString(KEY_ITEM_DATA_NAME, "")
            // A missing or empty string gives an empty map and therefore an empty result.
            val itemDataSavedMap: Map<String, Any?>? = if (itemDataSavedEncodeString.isNullOrEmpty()) {
                emptyMap()
            } else {
                val itemListBase64Bytes = Base64.getDecoder().decode(itemDataSavedEncodeString)
                ByteArrayInputStream(itemListBase64Bytes).use { bis ->
                    ObjectInputStream(bis).use {
                        (it.readObject() as? List<*>)?.associateBy { item -> (item as ItemData).key }
                    }
                }
            }
            allSceneItems.mapNotNull {
                val key = it.first
                itemDataSavedMap?.get(key) as ItemData?
            }
        }.onFailure {
            AppLogger.w(TAG, "loadSavedItemData ${it.message}")
        }.getOrDefault(emptyList())
    }

    /**
     * Writes the list in the format loadSavedItemData reads: a Java-serialised list stored as a
     * Base64 string under KEY_ITEM_DATA_NAME. On any exception the error is logged and the method
     * returns normally.
     */
    private fun saveItemData(itemDataList: List<ItemData>) {
        kotlin.runCatching {
            ByteArrayOutputStream().use {
                ObjectOutputStream(it).use { oos ->
                    oos.writeObject(itemDataList)
                    val itemListBase64String = Base64.getEncoder().encodeToString(it.toByteArray())
                    storage.putString(KEY_ITEM_DATA_NAME, itemListBase64String)
                }
            }
        }.onFailure {
            AppLogger.w(TAG, "saveItemData ${it.message}")
        }
    }

    /**
     * Pairs a detect name (first) with a scene name (second). The order here sets the order of
     * items in the built list. The first value is matched against supportedLlmList and becomes
     * ItemData.key; the second is checked with checkLocalValid.
     */
    private val allSceneItems = arrayListOf(
        "ai_caption" to "ai_caption",
        "aigc_call_summary" to "local_call_summary_oap",
        "ai_caption_card" to "ai_caption_card",
        "aigc_sdinpainting" to "local_call_inpaint_oap",
        "fill_light" to "local_relight"
    )

    /**
     * Detect names that decide the multimodal group's visibility and which items belong to that
     * group.
     */
    private val multimodalDetectNames = arrayListOf(
        "ai_caption",
        "aigc_call_summary",
        "ai_caption_card"
    )

    private val visionDetectNames = arrayListOf(
        "aigc_sdinpainting",
        "fill_light"
    )

    /**
     * Scene names passed to checkLocalValid for the multimodal group. They equal the second values
     * of the matching allSceneItems entries.
     */
    private val multimodalSceneNames = arrayListOf(
        "ai_caption",
        "local_call_summary_oap",
        "ai_caption_card"
    )

    private val visionSceneNames = arrayListOf(
        "local_call_inpaint_oap",
        "local_relight"
    )

    /**
     * Reloads the saved statuses, then builds the list for every group.
     */
    private fun initLlmPreferencesList(
        llmSwitchStatus: Boolean
    ): Pair<Map<String, Boolean>, List<ItemData>> {
        loadGroupStatus()
        AppLogger.d(TAG, "initPreferenceGroupStatus multiModelStatus = $multimodalGroupStatus, visionModelStatus = $visionGroupStatus")
        AppLogger.i(TAG, "llmSettingsList = $supportedLlmList")
        // A group is visible only when the switch is on and at least one of its detect names
        // appears in supportedLlmList.
        var multimodalVisible =
            llmSwitchStatus && multimodalDetectNames.any { supportedLlmList.contains(it) }
        var visionVisible =
            llmSwitchStatus && visionDetectNames.any { supportedLlmList.contains(it) }
        val allGroupData = hashMapOf(
            KEY_GROUP_STATUS_MULTIMODAL to multimodalVisible,
            KEY_GROUP_STATUS_VISION to visionVisible
        )
        val populatedList = buildPreferenceItems(
            null,
            allGroupData[KEY_GROUP_STATUS_MULTIMODAL] ?: false,
            allGroupData[KEY_GROUP_STATUS_VISION] ?: false
        )
        return allGroupData to populatedList
    }

    /**
     * A null sceneName checks every group. A group name checks only that group's items. Any other
     * name returns an empty list and leaves the checked flags alone.
     */
    fun buildPreferenceItems(
        sceneName: String?,
        multimodalVisible: Boolean,
        visionVisible: Boolean,
    ): List<ItemData> {
        if (sceneName != null && sceneName != MULTIMODAL_GROUP && sceneName != VISION_GROUP) {
            AppLogger.w(TAG, "sceneName is not supported")
            return emptyList()
        }
        val isMultimodalGroup = sceneName == MULTIMODAL_GROUP
        // 未指定分组时检查全部分组
        val checkAll = sceneName == null
        // Clears the checked flag only for the groups this call covers.
        if (checkAll) {
            multimodalChecked = false
            visionChecked = false
        } else if (isMultimodalGroup) {
            multimodalChecked = false
        } else {
            visionChecked = false
        }
        // Chooses the scene names to validate and the item pairs to loop over, both narrowed to
        // one group when a group is named.
        val (sceneNames, sceneItems) = if (checkAll) {
            allSceneItems.map { it.second } to allSceneItems
        } else if (isMultimodalGroup) {
            multimodalSceneNames to allSceneItems.filter { multimodalDetectNames.contains(it.first) }
        } else {
            visionSceneNames to allSceneItems.filter { visionDetectNames.contains(it.first) }
        }
        val valueCheckResultMap = UIController.checkLocalValid(sceneNames)
        AppLogger.i(TAG, "checkScenesValid result = $valueCheckResultMap")
        val populatedList: ArrayList<ItemData> = arrayListOf()
        var multimodalNotSupportItemSize = 0
        val multimodalNeedCheckCompletedList: ArrayList<Pair<String, String>> = arrayListOf()
        var visionNotSupportItemSize = 0
        val visionNeedCheckCompletedList: ArrayList<Pair<String, String>> = arrayListOf()

        for ((detectName, itemSceneName) in sceneItems) {
            // fill_light depends on the gallery metadata check, and any name missing from
            // supportedLlmList is added hidden and disabled. For a supported item in a hidden
            // group, the item is added hidden. A supported item in a visible group is counted in
            // the group's NotSupportItemSize counter.
            if (detectName == "fill_light") {
                if (!checkFillLightSupported()) {
                    populatedList.add(ItemData(detectName, false, false))
                    continue
                }
            }
            // 过滤不支持场景
            if (detectName !in supportedLlmList) {
                populatedList.add(ItemData(detectName, false, false))
            } else {
                // 过滤单实例不支持可见
                val isMultimodalItem = detectName in multimodalDetectNames
                val isVisionItem = detectName in visionDetectNames
                if (isMultimodalItem) {
                    if (multimodalVisible) {
                        multimodalNotSupportItemSize++
                    } else {
                        populatedList.add(ItemData(detectName, false, false))
                        continue
                    }
                } else if (isVisionItem) {
                    if (visionVisible) {
                        visionNotSupportItemSize++
                    } else {
                        populatedList.add(ItemData(detectName, false, false))
                        continue
                    }
                } else {
                    AppLogger.w(TAG, "detectName $detectName is not supported")
                }
                // Items that belong to neither group fall back to NO_STATUS.
                val groupStatus = if (isMultimodalItem) {
                    multimodalGroupStatus
                } else if (isVisionItem) {
                    visionGroupStatus
                } else {
                    NO_STATUS
                }
                // 是否本地可用
                val itemValid = (valueCheckResultMap?.get(itemSceneName) == true)
                // A valid item is visible, enabled unless its group's downloadState is 3, and sets
                // the group's checked flag. An invalid item whose group status is null or not 0 is
                // deferred to appendItemData. One with status 0 is visible and disabled.
                if (itemValid) {
                    val downloadState = if (isMultimodalItem) {
                        multimodalChecked = true
                        multimodalState.downloadState
                    } else if (isVisionItem) {
                        visionChecked = true
                        visionState.downloadState
                    } else {
                        AppLogger.w(TAG, "detectName $detectName is not supported")
                        1
                    }
                    populatedList.add(ItemData(detectName, true, downloadState != 3))
                } else if (groupStatus == null || groupStatus != 0) {
                    if (isMultimodalItem) {
                        multimodalNeedCheckCompletedList.add(detectName to itemSceneName)
                    } else if (isVisionItem) {
                        visionNeedCheckCompletedList.add(detectName to itemSceneName)
                    } else {
                        AppLogger.d(TAG, "detectName $detectName is not support")
                    }
                } else {
                    populatedList.add(ItemData(detectName, true, false))
                }
            }
        }
        // Deferred items are added after all the others, so they always come last in the list.
        if (checkAll) {
            appendItemData(multimodalNeedCheckCompletedList, populatedList, multimodalNotSupportItemSize)
            appendItemData(visionNeedCheckCompletedList, populatedList, visionNotSupportItemSize)
        } else {
            if (isMultimodalGroup) {
                appendItemData(multimodalNeedCheckCompletedList, populatedList, multimodalNotSupportItemSize)
            } else {
                appendItemData(visionNeedCheckCompletedList, populatedList, visionNotSupportItemSize)
            }
        }
        AppLogger.i(TAG, "initPreferenceItem list = $populatedList")
        return populatedList
    }

    // 按图库候选包的 meta-data 判断是否支持本地补光
    private fun checkFillLightSupported(): Boolean {
        // Takes the answer from the first candidate gallery package that is installed. Packages
        // that are not found are skipped. Missing metadata counts as unsupported, and having no
        // package installed gives false.
        val packageManager = appContext.packageManager
        for (pkg in FillLightCompat.galleryPackages) {
            try {
                val applicationInfo = packageManager.getApplicationInfo(pkg, PackageManager.GET_META_DATA)
                val supported = applicationInfo.metaData?.getBoolean("support_local_ailighting") == true
                AppLogger.d(FILL_LIGHT_TAG, "checkFillLightSupported: pkg=$pkg, supported=$supported")
                return supported
            } catch (e: PackageManager.NameNotFoundException) {
                AppLogger.e(FILL_LIGHT_TAG, "checkFillLightSupported: name not found, pkg=$pkg, ${e.message}")
            } catch (e: Exception) {
                AppLogger.e(FILL_LIGHT_TAG, "checkFillLightSupported: pkg=$pkg, ${e.message}")
            }
        }
        AppLogger.d(FILL_LIGHT_TAG, "checkFillLightSupported: no gallery package in candidates")
        return false
    }

    /**
     * The deferred items are all visible, and all disabled, only when every counted item of the
     * group was deferred. For example, 3 supported items with 1 valid give a count of 3 and 2
     * deferred, so both are added hidden. If none are valid, all 3 show.
     */
    private fun appendItemData(
        needCheckCompletedList: ArrayList<Pair<String, String>>,
        populatedList: ArrayList<ItemData>,
        notSupportItemSize: Int
    ) {
        if (needCheckCompletedList.isNotEmpty()) {
            val allItemVisible = notSupportItemSize == needCheckCompletedList.size
            for (item in needCheckCompletedList) {
                populatedList.add(ItemData(item.first, allItemVisible, false))
            }
        }
    }

    /**
     * State 1 with versionState 1 is emitted as 4. Any errCode above 0 forces 6. For example,
     * state 1, versionState 1 and errCode 0 emit 4, but errCode 2 emits 6.
     */
    fun emitMultimodalGroupData(
        downloadState: Int,
        percentage: Float = multimodalState.downloadedPercentage,
        downloadSize: Pair<Boolean, Long>? = null,
    ) {
        var fixState = if (downloadState == 1 && multimodalState.versionState == 1) {
            4
        } else {
            downloadState
        }
        AppLogger.d(TAG, "before emit  $multimodalState")
        if (multimodalState.errCode > 0) {
            AppLogger.d(TAG, "before emit data, fix the multimodalGroup downloadState")
            fixState = 6
        }
        val currentState = multimodalState
        // Resets versionState on the current object, before create reads it, whenever the version
        // is not 1 and there is an error or the incoming state is 6.
        if (currentState.versionState != 1 &&
            (currentState.errCode > 0 || downloadState == 6)
        ) {
            currentState.versionState = 0
            AppLogger.d(TAG, "before emit data, fix the multimodalGroup versionState")
        }
        // The default percentage keeps the last value, so callbacks that pass only a state do not
        // reset progress.
        val data = AIGCDetailData.create(multimodalState, fixState, percentage, downloadSize)
        AppLogger.d(TAG, "emit  $data")
        // The flow emit starts in this thread so emits keep call order, and resumes on IO if it
        // suspends. The field is replaced right away, so later calls in this thread build on the
        // new data even before the emit has finished.
        viewModelScope.launch(ioDispatcher, start = CoroutineStart.UNDISPATCHED) {
            multimodalStateEvents.emit(data)
        }
        multimodalState = data
    }

    /**
     * Applies the same state and version rules as emitMultimodalGroupData to visionState and the
     * vision flow.
     */
    fun emitVisionGroupData(
        downloadState: Int,
        percentage: Float = visionState.downloadedPercentage,
        downloadSize: Pair<Boolean, Long>? = null,
    ) {
        var fixState = if (downloadState == 1 && visionState.versionState == 1) {
            4
        } else {
            downloadState
        }
        AppLogger.d(TAG, "before emit  $visionState")
        if (visionState.errCode > 0) {
            AppLogger.d(TAG, "before emit data, fix the visionGroup downloadState")
            fixState = 6
        }
        val currentState = visionState
        if (currentState.versionState != 1 &&
            (currentState.errCode > 0 || downloadState == 6)
        ) {
            currentState.versionState = 0
            AppLogger.d(TAG, "before emit data, fix the visionGroup versionState")
        }
        val data = AIGCDetailData.create(visionState, fixState, percentage, downloadSize)
        AppLogger.d(TAG, "emit  $data")
        viewModelScope.launch(ioDispatcher, start = CoroutineStart.UNDISPATCHED) {
            visionStateEvents.emit(data)
        }
        visionState = data
    }

    /**
     * These launches use viewModelScope's default main dispatcher, not ioDispatcher.
     */
    fun resetOfflinePkgUseType(detectNames: ArrayList<String>) {
        viewModelScope.launch {
            UIController.resetOfflinePkgUseType(detectNames)
        }
    }

    fun setOfflinePkgUseType(detectName: String, useType: Int) {
        viewModelScope.launch {
            UIController.setOfflinePkgUseType(detectName, useType)
        }
    }

    companion object {
        private const val TAG = "OfflineLargeViewModel"
        private const val LOG_TAG = "RensaLia-UI-OfflineLargeViewModel"
        private const val FILL_LIGHT_TAG = "FillLightCompat"

        private const val MULTIMODAL_GROUP = "ai_mllm_all"
        private const val VISION_GROUP = "ai_lvm_all"

        /**
         * Stored default meaning no group status has been saved. Several checks treat it like
         * status 0.
         */
        private const val NO_STATUS = -1

        /**
         * Group keys used both inside the stored status and visibility keys and as the keys of the
         * visibility map.
         */
        private const val KEY_GROUP_STATUS_MULTIMODAL = "ai::settings::multimodal_group_info"
        private const val KEY_GROUP_STATUS_VISION = "ai::settings::vision_group_info"
        private const val KEY_GROUP_STATUS_PREFIX = "sp_group_status_key_"
        private const val KEY_ITEM_DATA_NAME = "sp_item_data_key"
        private const val KEY_GROUP_VISIBLE_PREFIX = "sp_group_visible_key_"
        private const val KEY_NOTIFICATION_MODEL_NAME = "ai::settings::notification_model_name"

        // 获取存储空间不足的大小（正数为不足）
        @JvmStatic
        fun getShortageSize(sceneName: String): Long {
            // 获取存储空间剩余情况
            val availStorageSize = kotlin.runCatching {
                // Free bytes on external storage are block size times available blocks. If StatFs
                // throws, free space counts as 0, so the whole need size counts as shortage.
                val statFs = StatFs(Environment.getExternalStorageDirectory().path)
                statFs.blockSizeLong * statFs.availableBlocksLong
            }.onFailure {
                AppLogger.w("Utils", "getAvailStorageSize err. ${it.message}")
            }.getOrDefault(0L)
            // A positive result is the shortfall. For example, need 5000 with 3000 free returns
            // 2000, and need 3000 with 5000 free returns -2000.
            return UIController.getNeedDownloadSize(sceneName) - availStorageSize
        }

        /**
         * Forwards directly to UIController with no local caching.
         */
        @JvmStatic
        fun getOfflinePkgUseType(detectName: String, pkgTagId: Int) =
            UIController.getOfflinePkgUseType(detectName, pkgTagId)

        /**
         * Serializable because the item list is saved with Java serialisation. A change to this
         * class can make the stored list unreadable, in which case loadSavedItemData returns empty
         * and initData skips the cached item emit.
         */
        data class ItemData(
            val key: String,
            val visible: Boolean,
            val enable: Boolean
        ) : Serializable
    }
}
