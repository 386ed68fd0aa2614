/*
 * Acts as the settings UI's single entry point and forwards each request to injected Koin services
 * (event scheduler, tracking sink, unit config manager, download manager) or to the static helpers
 * SwitchCompat, SettingsDataStore and FeatureOption. Update checks are built as UpdateEvent
 * objects carrying a QueryFilter and dispatched to the scheduler, whose listener relays the result
 * to the caller's callback. Downloads are started, paused and queried through the download
 * manager, and queries fall back to sizes computed from the config manager's unit files when no
 * task exists. The LLM settings list is shared through AppStatusOwner: queryLLMSettingsList
 * refreshes the cache and getLLMSettingsList reads a copy under cacheLock.
 */
package com.oplus.rensalia.settings.common

import android.content.Context
import androidx.activity.ComponentActivity
import android.content.Intent
import android.os.Bundle

import com.oplus.rensalia.base.AppStatusOwner
import com.oplus.rensalia.base.BaseApplication
import com.oplus.rensalia.base.compat.SettingsDataStore
import com.oplus.rensalia.base.compat.SwitchCompat
import com.oplus.rensalia.base.compat.SystemFeatureCompat
import com.oplus.rensalia.base.utils.ApiVersionUtils
import com.oplus.rensalia.base.utils.FeatureOption
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.PackageUtil
import com.oplus.rensalia.base.utils.Utils
import com.oplus.aiunit.configuration.IUnitConfigManager
import com.oplus.aiunit.configuration.data.QueryFilter
import com.oplus.rensalia.delegate.AIDelegate
import com.oplus.rensalia.delegate.Pack
import com.oplus.rensalia.delegate.PrivacyListener
import com.oplus.rensalia.delegate.Stamp
import com.oplus.rensalia.download.core.DownloadInfo
import com.oplus.rensalia.download.core.DownloadListener
import com.oplus.rensalia.downloadmanager.data.AIFile
import com.oplus.rensalia.downloadmanager.data.ClientInfo
import com.oplus.rensalia.settings.PersonalPrivacyActivity
import com.oplus.rensalia.settings.PersonalUserPrivacyActivity
import com.oplus.rensalia.settings.PrivacyActivity
import com.oplus.rensalia.settings.showUserPrivacyAlert
import com.oplus.rensalia.settings.showUserPrivacyAlertWithActivity
import com.oplus.rensalia.dratelin.EventScheduler
import com.oplus.rensalia.dratelin.data.EventId
import download.DownloadManagerService
import dratelin.event.UpdateEvent
import ipc.WlanAutoEventSender
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import kotlinx.coroutines.flow.Flow
import listener.CheckUpdateListener
import app.download.request.DownloadRequest
import app.download.task.TaskRequest
import tracking.TrackDataSink
import util.startActivitySafe

/**
 * The four services below are delegated with Koin's inject, so each is resolved lazily on first
 * use rather than when the controller is created.
 */
class UIControllerImpl : IUIController, KoinComponent {

    private val monitorManager by inject<EventScheduler>()

    private val dcsTrackManager by inject<TrackDataSink>()

    private val configManager by inject<IUnitConfigManager>()

    private val downloadManager by inject<DownloadManagerService>()

    companion object {
        // Serves as the log tag and also as the sender name in the Stamp built by uninstall.
        private const val TAG = "IUIController"
    }

    override fun checkLocalValid(sceneName: String): Boolean {
        return configManager.checkUnitValidBySceneName(sceneName, null)
    }

    override fun checkLocalValid(sceneNames: List<String>): Map<String, Boolean> {
        return configManager.checkUnitValidBySceneNames(sceneNames, null)
    }

    override fun getOfflinePkgUseType(detectName: String, defaultValue: Int): Int {
        return SwitchCompat.getOfflinePkgUseType(detectName, defaultValue)
    }

    override fun setOfflinePkgUseType(detectName: String, useType: Int) {
        // The helper takes the use type first and the name second, which is the reverse of this
        // method's parameter order.
        SwitchCompat.setOfflinePkgUseType(useType, detectName)
    }

    override fun resetOfflinePkgUseType(detectNames: List<String>) {
        SwitchCompat.resetOfflinePkgUseType(detectNames)
    }

    override fun getLLMUserState(detectName: String): Int {
        return SwitchCompat.getLocalUserState(detectName)
    }

    override fun getLLMSettingsList(): List<String> {
        // Copies the cached list while holding cacheLock, so the caller gets a snapshot that later
        // cache refreshes do not change.
        return synchronized(AppStatusOwner.cacheLock) {
            AppStatusOwner.cachedList.toList()
        }
    }

    override fun getRegion(): String {
        return AppStatusOwner.region
    }

    override fun getAutoDownloadSwitchKey(): String {
        return "key_rensalia_service"
    }

    /**
     * Does not call the config manager directly: it packs the scene name and the extras of a
     * default filter with filterNotLocalLLM set into a bundle, and the stamp routes it to the unit
     * manager processor as an uninstall event.
     */
    override fun uninstall(sceneName: String) {
        LogUtil.info(TAG, "uninstall, uninstall $sceneName")
        val bundle = Bundle()
        val filter = QueryFilter.default().apply {
            filterNotLocalLLM = true
        }
        bundle.putString("package::scene_name", sceneName)
        bundle.putAll(filter.toExtras())
        val pack = Pack(bundle)
        val stamp = Stamp(TAG, "ai::processor::unit_manager", "ai::event::uninstall")
        AIDelegate.delegate(pack, stamp)
    }

    override fun queryLLMSettingsList(): List<String> {
        // Uses a fresh QueryFilter() rather than QueryFilter.default(), then stores the result in
        // the shared cache so later getLLMSettingsList calls return it.
        val settingsList = configManager.queryLocalLLMSettingsNames(QueryFilter())
        LogUtil.debug(TAG, "queryLlmSettingsList: $settingsList")
        AppStatusOwner.updateCache(settingsList)
        return settingsList
    }

    override fun setLlmSwitchStatus(enable: Boolean) {
        SettingsDataStore.setLlmSwitchStatus(enable)
    }

    override fun showErrorDialog(context: Context, errorCode: Int, leftSize: Long) {
        LogUtil.debug(TAG, "showErrorDialog $errorCode, $leftSize")
        // Nothing is shown by this method itself; the error code and remaining size are handed to
        // the download manager's updateProgress.
        downloadManager.updateProgress(
            context, errorCode, leftSize
        )
    }

    override fun onConfigChanged(context: Context) {
        LogUtil.debug(TAG, "onConfigChanged")
        // A configuration change re-attaches the download manager to the new context.
        downloadManager.attach(context)
    }

    override fun startPrivacyActivity(context: Context) {
        context.startActivitySafe(Intent(context, PrivacyActivity::class.java))
    }

    override fun startPersonalPrivacyActivity(context: Context) {
        context.startActivitySafe(Intent(context, PersonalPrivacyActivity::class.java))
    }

    override fun startPersonalUserPrivacyActivity(context: Context) {
        context.startActivitySafe(Intent(context, PersonalUserPrivacyActivity::class.java))
    }

    override fun isLightOs(): Boolean {
        val application = BaseApplication.getApplication()
        // The feature lookup is done once and then served from the cache
        val cache = SystemFeatureCompat.featureCache
        val booleanValue: Boolean
        // The first call looks the feature up and stores it; later calls cast the stored value
        // back to Boolean. The same feature name is passed as both arguments of hasFeature2.
        if (cache.initialized) {
            booleanValue = cache.value as Boolean
        } else {
            booleanValue = SystemFeatureCompat.hasFeature2(
                application,
                "oplus.software.support_gp.product_light",
                "oplus.software.support_gp.product_light"
            )
            cache.value = booleanValue
            cache.initialized = true
        }
        // Logged under the SystemFeatureCompat tag on every call, whether the value came from the
        // cache or not.
        LogUtil.info("SystemFeatureCompat", "isLightOs $booleanValue")
        return booleanValue
    }

    override fun showPrivacyDialog(context: Context, callback: PrivacyCallBack?, caller: String?, scene: String?) {
        showUserPrivacyAlert(
            context,
            object : PrivacyListener {
                override fun onPrivacyAgreed(success: Boolean) {
                    // With a null callback the agreement result is dropped, but the dialog is
                    // still shown.
                    callback?.let {
                        it.onPrivacyAgreed(success)
                    }
                }
            },
            caller,
            scene
        )
    }

    override fun checkPrivacy(activity: ComponentActivity, listener: CheckUpdateListener, configLoad: Boolean) {
        // The activity's own package name is passed as the caller.
        showUserPrivacyAlertWithActivity(activity, caller = activity.packageName, configLoad = configLoad,
            remoteCallback = listener)
    }

    override fun postUpdateEvent(event: String, caller: String?) {
        // EventId.valueOf needs the exact constant name and throws otherwise; a null caller is
        // stored as an empty string.
        val updateEvent = UpdateEvent(EventId.valueOf(event), null)
        updateEvent.appCaller = caller ?: ""
        monitorManager.dispatchEvent(updateEvent)
    }

    override fun checkAISettingsUpdate(context: Context, callback: SettingsUpdateCallback) {
        // The listener ignores progress and passes the checked size or the error code straight to
        // the caller's callback.
        val event = UpdateEvent(
            EventId.SETTINGS_CALL,
            object : UpdateEvent.UpdateListener {
                override fun onProgress(progress: Int) {}
                override fun onSuccess(checkSize: Long) {
                    LogUtil.debug(TAG, "check plugin update success : $checkSize")
                    callback.onSuccess(checkSize)
                }

                override fun onFail(errorCode: Int) {
                    LogUtil.debug(TAG, "check plugin update fail : $errorCode")
                    callback.onFail(errorCode)
                }
            },
        )
        event.appCaller = "AIServiceEngine"
        event.sceneName = "ai_settings"
        // Starts from the default filter and sets three flags (filterLocalLLM,
        // filterNotAutoDownload and exemptLLMAutoDownload); checkAIOfflineLLMUpdate instead sets
        // only filterOnline.
        val queryFilter = QueryFilter.default()
        queryFilter.filterLocalLLM = true
        queryFilter.filterNotAutoDownload = true
        queryFilter.exemptLLMAutoDownload = true
        event.queryFilter = queryFilter
        monitorManager.dispatchEvent(event)
    }

    override fun checkAIOfflineLLMUpdate(context: Context, scene: String, callback: SettingsUpdateCallback) {
        val event = UpdateEvent(
            EventId.SETTINGS_CALL,
            object : UpdateEvent.UpdateListener {
                override fun onProgress(progress: Int) {}
                override fun onSuccess(checkSize: Long) {
                    LogUtil.debug(TAG, "check plugin update success : $checkSize")
                    callback.onSuccess(checkSize)
                }

                override fun onFail(errorCode: Int) {
                    LogUtil.debug(TAG, "check plugin update fail : $errorCode")
                    callback.onFail(errorCode)
                }
            },
        )
        // Same event id as the settings check, but tagged LocalLLM with the caller's scene and a
        // filter that has only filterOnline set.
        event.appCaller = "LocalLLM"
        event.sceneName = scene
        val queryFilter = QueryFilter.default()
        queryFilter.filterOnline = true
        event.queryFilter = queryFilter
        monitorManager.dispatchEvent(event)
    }

    override fun isSupportAIEnter(): Boolean {
        return FeatureOption.isSupportAIEnter()
    }

    override fun isAIVoiceScribe(): Boolean {
        // All three must hold: a supported model, the metadata value at least 1, and an Oplus
        // version of at least 35. Missing metadata gives null and so false. The metadata is not
        // read when the model is not supported.
        return PackageUtil.isCurrentModelSupported() &&
                PackageUtil.getMetadataInt(
                    BaseApplication.getApplication(), "support_ai_voiceScribe"
                )?.let { it >= 1 } == true && ApiVersionUtils.oplusVersion >= 35
    }

    override fun isNeedApplyPrivacy(context: Context): Boolean {
        return SwitchCompat.isPrivacyAgreementPending()
    }

    override fun isSupportLargeModel(): Boolean = FeatureOption.isSupportLargeModel()

    /**
     * Any exception from the store is caught and reported as true, the same result as when the key
     * is absent.
     */
    override fun isAIGlobalSwitchEnable(): Boolean = runCatching {
        SwitchCompat.getSettingsStore().getBoolean("ai::settings::unit_global_switch", true)
    }.getOrDefault(true)

    override fun setAIGlobalSwitchStatus(enable: Boolean) {
        // Failures are caught without a log entry, unlike the auto-download and user-state
        // setters.
        runCatching {
            SwitchCompat.getSettingsStore().putBoolean("ai::settings::unit_global_switch", enable)
        }
    }

    override fun getLocalFileSize(sceneName: String): Long {
        return configManager.queryLocalFileSizeBySceneName(sceneName, null)
    }

    override fun getNeedDownloadSize(sceneName: String): Long {
        return configManager.queryPendingDownloadSizeByScene(sceneName, null)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray,
    ) {
        downloadManager.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun setLocalLLMAutoDownloadSwitch(value: Boolean) {
        runCatching {
            // The boolean is written as 1 or 0 through checkKey; an exception is logged and not
            // rethrown.
            SwitchCompat.getSettingsStore().checkKey(if (value) 1 else 0, "ai::settings::aigc_auto_download")
        }.onFailure { e ->
            LogUtil.e("SwitchCompat", "putLocalLLMAutoDownloadSwitch exception. ${e.message}")
        }
    }

    override fun getLocalLLMAutoDownloadSwitch(sceneType: Int): Int {
        return SwitchCompat.getLocalLLMAutoDownloadSwitch(sceneType)
    }

    override fun isNewSummary(): Boolean {
        // Needs a supported model and the metadata value at least 3. If the metadata is missing, the
        // result is false.
        val versionCodeMatch = PackageUtil.isCurrentModelSupported() &&
                PackageUtil.getMetadataInt(
                    BaseApplication.getApplication(), "global_summary_support"
                )?.let { it >= 3 } == true
        return versionCodeMatch
    }

    override fun getLocalDetectSwitch(detectName: String, modelType: Int, direct: Boolean): Int {
        return SwitchCompat.getLocalLLMSwitch(detectName, modelType, direct)
    }

    override fun setLocalDetectSwitch(detectName: String, enable: Boolean, direct: Boolean) {
        SwitchCompat.setLocalLLMSwitch(detectName, enable, direct)
    }

    override fun setWlanAutoDownloadStatus(enable: Boolean) {
        // The switch is set first. The IPC click event is sent only when a WlanAutoEventSender is
        // registered in Koin, and a failed send is logged without undoing the switch.
        SwitchCompat.setSwitch(BaseApplication.getApplication(), enable)
        runCatching {
            getKoin().getOrNull<WlanAutoEventSender>()?.sendClickEvent()
        }.onFailure {
            LogUtil.e(TAG, "IPCServer.sendClickWlanAutoEvent failed: $it")
        }
    }

    override fun isDownloading(name: String): Boolean {
        return downloadManager.hasTask(name)
    }

    override fun startDownload(context: Context, request: DownloadRequest, eventId: String) {
        // The !! throws if the package name is null. The client info carries that package, its
        // version code, 0 and an empty string.
        val packageName = context.packageName!!
        val clientInfo = ClientInfo(
            packageName, Utils.getVersionCode(
                context,
                packageName
            ), 0, ""
        )
        // The event id is set on the task before the download manager receives it under the
        // request's group name.
        val downloadTask = TaskRequest.create(request).apply {
            this.eventId = eventId
        }
        downloadManager.initialize(context, request.groupName, downloadTask, clientInfo)
    }

    override fun cancelByName(name: String) {
        // Cancelling maps to pause on the download manager.
        downloadManager.pause(name)
    }

    override fun queryByName(groupName: String, listener: DownloadListener) {
        // A live task takes priority: its info is reported and the fallback is skipped. Otherwise
        // the totals come from the unit files listed for the group, and a null list counts as
        // empty, giving 0 and 0.
        val taskInfo = downloadManager.getDownloadTask(groupName)
        if (taskInfo != null) {
            listener.onQuery(taskInfo)
            return
        }
        val (tot, cur) = calculateSize(
            configManager.queryUnitFiles(
                groupName, 0, QueryFilter.default()
            ).orEmpty()
        )
        val resTaskInfo = DownloadInfo()
        resTaskInfo.name = groupName
        // Status 0 is set on the synthesized info, which is built only when no live task exists.
        resTaskInfo.status = 0
        // calculateSize returns the size sum first and the progress sum second, so for files of
        // 100 and 50 bytes with progress 30 and 0 this reports downloadedBytes 30 and totalBytes
        // 150.
        resTaskInfo.downloadedBytes = cur
        resTaskInfo.totalBytes = tot
        listener.onQuery(resTaskInfo)
    }

    // Returns the summed file sizes and the summed task progress of the given files
    private fun calculateSize(files: List<AIFile>): Pair<Long, Long> {
        var sum = 0L
        // Inside the fold the names swap: sum gathers fileSize, while tot, the fold result,
        // gathers task progress looked up by unitVersion as Int and unitId as String. The pair
        // returns sum first.
        val tot = files.fold(0L) { acc, aiFile ->
            sum += aiFile.fileSize
            acc + downloadManager.getTaskProgress(
                aiFile.unitVersion.toInt(), aiFile.unitId.toString()
            )
        }
        return sum to tot
    }

    override fun getLocalDetectSwitchFlow(detectName: String, onDefault: Int, direct: Boolean): Flow<Int> {
        return SettingsDataStore.getLocalDetectSwitch(detectName, onDefault, direct)
    }

    override fun getLlmSwitchStatusFlow(): Flow<Boolean> {
        return SettingsDataStore.getLlmSwitchStatus()
    }

    override fun getWlanAutoDownloadStatusFlow(context: Context): Flow<Boolean> {
        // The flow is built with the auto-download state read from SwitchCompat at the time of the
        // call.
        return SettingsDataStore.getWlanUpdateSwitchStatus(SwitchCompat.isAutoDownloadEnabled(context))
    }

    override fun isWlanAutoDownloadEnable(context: Context): Boolean {
        return SwitchCompat.isAutoDownloadEnabled(context)
    }

    override fun getLLMDownloadErrorCode(sceneName: String): Int {
        // The key includes the scene name; a missing key and a failed read both give 0.
        return runCatching {
            SwitchCompat.getSettingsStore().getInt("ai::settings::llm_download_error_code::$sceneName", 0)
        }.onFailure { e ->
            LogUtil.e("SwitchCompat", "getLocalDetectDownloadState exception. ${e.message}")
        }.getOrDefault(0)
    }

    override fun setLLMUserState(detectName: String, state: Int): Boolean {
        // Returns true only when checkKey returns without throwing; an exception is logged and
        // false is returned.
        return runCatching {
            SwitchCompat.getSettingsStore().checkKey(state, "ai::settings::llm_user_state::$detectName")
            true
        }.onFailure { e ->
            LogUtil.e("SwitchCompat", "setLocalLLMSwitch exception. ${e.message}")
        }.getOrDefault(false)
    }

    override fun resetLLMDownloadErrorCode(sceneName: String): Boolean {
        // Resets by writing 0, the same value getLLMDownloadErrorCode reports when nothing is
        // stored.
        return SwitchCompat.setLocalDownloadErrorCode(0, sceneName)
    }

    override fun track(logTag: String, eventId: String, eventMap: Map<String, String>) {
        // The tag, event id and map are passed unchanged to the tracking sink.
        dcsTrackManager.trackEvent(logTag, eventId, eventMap)
    }
}
