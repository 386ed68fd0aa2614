/*
 * Defines the settings-side contract for AI features. Update checks report through
 * SettingsUpdateCallback, and switch states are offered both as single reads and as Flows. Model
 * downloads are controlled by scene name, and download events reach callers through the
 * DownloadListener given to queryByName. The contract also covers privacy consent dialogs, error
 * dialogs and event tracking. Defaults such as an empty eventId and direct = false let callers
 * leave out arguments they do not need.
 */
package com.oplus.rensalia.settings.common

import android.content.Context
import androidx.activity.ComponentActivity
import app.download.request.DownloadRequest
import com.oplus.rensalia.download.core.DownloadListener
import kotlinx.coroutines.flow.Flow
import listener.CheckUpdateListener

interface IUIController {
    fun checkAISettingsUpdate(context: Context, callback: SettingsUpdateCallback)

    fun checkAIOfflineLLMUpdate(context: Context, scene: String, callback: SettingsUpdateCallback)

    fun getLlmSwitchStatusFlow(): Flow<Boolean>

    fun setLlmSwitchStatus(enable: Boolean)

    fun isSupportAIEnter(): Boolean

    fun getWlanAutoDownloadStatusFlow(context: Context): Flow<Boolean>

    fun setWlanAutoDownloadStatus(enable: Boolean)

    fun isWlanAutoDownloadEnable(context: Context): Boolean

    fun isAIGlobalSwitchEnable(): Boolean

    fun setAIGlobalSwitchStatus(enable: Boolean)

    fun isAIVoiceScribe(): Boolean

    fun isNewSummary(): Boolean

    fun getRegion(): String?

    fun isLightOs(): Boolean

    fun startDownload(context: Context, request: DownloadRequest, eventId: String = "")
    fun postUpdateEvent(event: String, caller: String?)
    fun startPrivacyActivity(context: Context)
    fun startPersonalPrivacyActivity(context: Context)
    fun startPersonalUserPrivacyActivity(context: Context)
    fun queryByName(name: String, listener: DownloadListener)
    fun cancelByName(name: String)
    fun isDownloading(name: String): Boolean
    fun uninstall(sceneName: String)
    fun getNeedDownloadSize(sceneName: String): Long
    fun getLocalFileSize(sceneName: String): Long
    fun checkLocalValid(sceneName: String): Boolean
    /**
     * Batch form of checkLocalValid that returns a map keyed by scene name.
     */
    fun checkLocalValid(sceneNames: List<String>): Map<String, Boolean>
    fun getLLMDownloadErrorCode(sceneName: String): Int
    fun resetLLMDownloadErrorCode(sceneName: String): Boolean
    /**
     * callback may be null, and caller and scene default to null, so callers can omit them.
     */
    fun showPrivacyDialog(context: Context, callback: PrivacyCallBack?, caller: String? = null, scene: String? = null)
    fun checkPrivacy(activity: ComponentActivity, listener: CheckUpdateListener, configLoad: Boolean)
    fun getLocalLLMAutoDownloadSwitch(type: Int): Int
    fun setLocalLLMAutoDownloadSwitch(value: Boolean)
    /**
     * The Flow form lets observers follow the switch value over time, while getLocalDetectSwitch
     * returns a single read. Both take the same detectName, type and direct arguments.
     */
    fun getLocalDetectSwitchFlow(detectName: String, type: Int, direct: Boolean = false): Flow<Int>
    fun getLocalDetectSwitch(detectName: String, type: Int, direct: Boolean = false): Int
    fun setLocalDetectSwitch(detectName: String, enable: Boolean, direct: Boolean = false)
    fun getLLMUserState(detectName: String): Int
    fun setLLMUserState(detectName: String, state: Int): Boolean
    fun getLLMSettingsList(): List<String>
    fun queryLLMSettingsList(): List<String>
    fun getOfflinePkgUseType(detectName: String, type: Int): Int
    fun setOfflinePkgUseType(detectName: String, useType: Int)
    fun getAutoDownloadSwitchKey(): String
    fun resetOfflinePkgUseType(detectNames: List<String>)
    fun isNeedApplyPrivacy(context: Context): Boolean
    /**
     * leftSize defaults to 0, so callers with no size to report can omit it.
     */
    fun showErrorDialog(context: Context, errorCode: Int, leftSize: Long = 0)
    fun onConfigChanged(context: Context)
    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    )
    fun track(logTag: String, eventId: String, eventMap: Map<String, String>)
    fun isSupportLargeModel(): Boolean
}
