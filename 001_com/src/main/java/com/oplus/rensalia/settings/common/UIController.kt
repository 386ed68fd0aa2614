/*
 * Forwards settings, privacy, event tracking and model download calls to one of two interface
 * implementations that are looked up by class name. Both instances are created through ReflectUtil
 * when this object is first accessed, so callers need no setup step and can call the methods in
 * any order. setCurrentOwner and setUIContext go to the IDownloadUIController instance, and every
 * other method goes to the IUIController instance. When the needed instance is null, a method does
 * nothing or returns a fallback value, and that fallback differs from method to method.
 */
package com.oplus.rensalia.settings.common

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.lifecycle.LifecycleOwner
import app.download.request.DownloadRequest
import com.oplus.ai.ui.base.util.ReflectUtil
import com.oplus.rensalia.download.core.DownloadListener
import kotlinx.coroutines.flow.Flow
import listener.CheckUpdateListener

/**
 * Forwards calls to controller implementations that are created by class name,
 * falling back to defaults when an implementation is not present.
 */
object UIController {
    /**
     * These names are plain strings, so renaming or moving the implementation classes is not
     * caught at compile time, and each class must implement the interface it is cast to below.
     */
    private const val CONTROLLER_CLASS = "com.oplus.rensalia.settings.common.UIControllerImpl"
    private const val DOWNLOAD_CONTROLLER_CLASS =
        "com.oplus.rensalia.download.ui.controller.DownloadUIControllerImpl"
    /**
     * The cast target is nullable, so a null result is kept as null and sends every method that
     * uses this controller to its fallback.
     */
    private var controller = ReflectUtil.createInstance(CONTROLLER_CLASS) as IUIController?
    private var downloadUIController =
        ReflectUtil.createInstance(DOWNLOAD_CONTROLLER_CLASS) as IDownloadUIController?

    fun isSupportAIEnter(): Boolean {
        return controller?.isSupportAIEnter() ?: false
    }

    fun isSupportLargeModel(): Boolean {
        return controller?.isSupportLargeModel() ?: false
    }

    fun isNewSummary(): Boolean {
        return controller?.isNewSummary() ?: false
    }

    /**
     * Without a controller no dialog is shown and this object never invokes callback, so a caller
     * waiting on it gets no reply. caller and scene default to null and are passed through
     * unchanged.
     */
    fun showPrivacyDialog(
        context: Context,
        callback: PrivacyCallBack?,
        caller: String? = null,
        scene: String? = null
    ) {
        controller?.showPrivacyDialog(context, callback, caller, scene)
    }

    fun checkPrivacy(activity: ComponentActivity, listener: CheckUpdateListener, configLoad: Boolean) {
        controller?.checkPrivacy(activity, listener, configLoad)
    }

    fun isNeedApplyPrivacy(context: Context): Boolean {
        // Unlike the other Boolean queries, this one falls back to true, so a missing controller
        // reports that privacy still has to be applied.
        return controller?.isNeedApplyPrivacy(context) ?: true
    }

    fun isDomestic(): Boolean {
        // This is an exact string comparison. A null controller gives null == "domestic", which is
        // false, and any other region value, including one that differs only in letter case, is
        // also false.
        return controller?.getRegion() == "domestic"
    }

    fun isAIVoiceScribe(): Boolean {
        return controller?.isAIVoiceScribe() ?: false
    }

    fun startPrivacyActivity(context: Context) {
        controller?.startPrivacyActivity(context)
    }

    fun startPersonalPrivacyActivity(context: Context) {
        controller?.startPersonalPrivacyActivity(context)
    }

    fun startPersonalUserPrivacyActivity(context: Context) {
        controller?.startPersonalUserPrivacyActivity(context)
    }

    fun track(logTag: String, eventId: String, eventMap: Map<String, String>) {
        controller?.track(logTag, eventId, eventMap)
    }

    fun startDownload(context: Context, request: DownloadRequest, eventId: String = "") {
        controller?.startDownload(context, request, eventId)
    }

    /**
     * A null lifecycleOwner is accepted and forwarded as is.
     */
    fun setCurrentOwner(lifecycleOwner: LifecycleOwner?) {
        downloadUIController?.setCurrentOwner(lifecycleOwner)
    }

    fun setUIContext(lifecycleOwner: LifecycleOwner?, context: Context?) {
        downloadUIController?.setUIContext(lifecycleOwner, context)
    }

    fun setWlanAutoDownloadStatus(enable: Boolean) {
        controller?.setWlanAutoDownloadStatus(enable)
    }

    /**
     * This returns null rather than an empty flow when there is no controller, so callers must
     * null-check before collecting.
     */
    fun getWlanAutoDownloadStatusFlow(context: Context): Flow<Boolean>? {
        return controller?.getWlanAutoDownloadStatusFlow(context)
    }

    fun isWlanAutoDownloadEnable(context: Context): Boolean {
        return controller?.isWlanAutoDownloadEnable(context) ?: false
    }

    fun checkAIOfflineLLMUpdate(
        context: Context,
        scene: String,
        callback: SettingsUpdateCallback
    ) {
        // As with the privacy calls, callback is never invoked from here when the controller is
        // missing.
        controller?.checkAIOfflineLLMUpdate(context, scene, callback)
    }

    fun checkAISettingsUpdate(context: Context, callback: SettingsUpdateCallback) {
        controller?.checkAISettingsUpdate(context, callback)
    }

    fun queryLLMSettingsList(): List<String> {
        return controller?.queryLLMSettingsList() ?: emptyList()
    }

    fun queryByName(name: String, listener: DownloadListener) {
        controller?.queryByName(name, listener)
    }

    fun cancelByName(name: String) {
        controller?.cancelByName(name)
    }

    fun getLLMDownloadErrorCode(sceneName: String): Int {
        // The 0 fallback cannot be told apart from a 0 that the implementation itself returns.
        return controller?.getLLMDownloadErrorCode(sceneName) ?: 0
    }

    fun showErrorDialog(context: Context, errorCode: Int, leftSize: Long = 0) {
        controller?.showErrorDialog(context, errorCode, leftSize)
    }

    fun isDownloading(name: String): Boolean {
        return controller?.isDownloading(name) ?: false
    }

    fun uninstall(sceneName: String) {
        controller?.uninstall(sceneName)
    }

    fun getOfflinePkgUseType(detectName: String, default: Int): Int {
        // Without a controller this returns the caller's own default, for example
        // getOfflinePkgUseType("x", 2) gives 2. getLocalDetectSwitch and
        // getLocalLLMAutoDownloadSwitch follow the same rule.
        return controller?.getOfflinePkgUseType(detectName, default) ?: default
    }

    fun setOfflinePkgUseType(detectName: String, useType: Int) {
        controller?.setOfflinePkgUseType(detectName, useType)
    }

    fun resetOfflinePkgUseType(detectNames: List<String>) {
        controller?.resetOfflinePkgUseType(detectNames)
    }

    fun resetLLMDownloadErrorCode(sceneName: String): Boolean {
        return controller?.resetLLMDownloadErrorCode(sceneName) ?: false
    }

    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        controller?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    fun getLLMUserState(detectName: String): Int {
        // The fallback here is -1, whereas the other Int getters fall back to 0 or to the given
        // default.
        return controller?.getLLMUserState(detectName) ?: -1
    }

    fun setLLMUserState(detectName: String, state: Int): Boolean {
        return controller?.setLLMUserState(detectName, state) ?: false
    }

    fun getLocalFileSize(sceneName: String): Long {
        // Both size getters fall back to 0, so a missing controller reports nothing stored locally
        // and nothing left to download.
        return controller?.getLocalFileSize(sceneName) ?: 0
    }

    fun getNeedDownloadSize(sceneName: String): Long {
        return controller?.getNeedDownloadSize(sceneName) ?: 0
    }

    fun checkLocalValid(sceneName: String): Boolean {
        return controller?.checkLocalValid(sceneName) ?: false
    }

    fun checkLocalValid(sceneNames: List<String>): Map<String, Boolean>? {
        // This list overload returns null without a controller, while the single-name overload
        // returns false.
        return controller?.checkLocalValid(sceneNames)
    }

    fun postUpdateEvent(event: String, caller: String?) {
        controller?.postUpdateEvent(event, caller)
    }

    fun setLlmSwitchStatus(enable: Boolean) {
        controller?.setLlmSwitchStatus(enable)
    }

    fun getLLMSettingsList(): List<String> {
        return controller?.getLLMSettingsList() ?: emptyList()
    }

    fun isAIGlobalSwitchEnable(): Boolean {
        return controller?.isAIGlobalSwitchEnable() ?: false
    }

    fun setAIGlobalSwitchStatus(enable: Boolean) {
        controller?.setAIGlobalSwitchStatus(enable)
    }

    fun getLlmSwitchStatusFlow(): Flow<Boolean>? {
        return controller?.getLlmSwitchStatusFlow()
    }

    fun onConfigChanged(context: Context) {
        controller?.onConfigChanged(context)
    }

    fun getLocalDetectSwitch(detectName: String, default: Int, direct: Boolean = false): Int {
        return controller?.getLocalDetectSwitch(detectName, default, direct) ?: default
    }

    fun setLocalDetectSwitch(detectName: String, enable: Boolean, direct: Boolean) {
        controller?.setLocalDetectSwitch(detectName, enable, direct)
    }

    fun getLocalDetectSwitchFlow(
        detectName: String,
        default: Int,
        direct: Boolean = false
    ): Flow<Int>? {
        // The flow variant returns null, not a flow of default, when there is no controller.
        // direct is passed to the implementation unchanged.
        return controller?.getLocalDetectSwitchFlow(detectName, default, direct)
    }

    fun getLocalLLMAutoDownloadSwitch(default: Int): Int {
        return controller?.getLocalLLMAutoDownloadSwitch(default) ?: default
    }

    fun setLocalLLMAutoDownloadSwitch(value: Boolean) {
        controller?.setLocalLLMAutoDownloadSwitch(value)
    }

    fun getAutoDownloadSwitchKey(): String {
        return controller?.getAutoDownloadSwitchKey() ?: ""
    }

    fun isLightOs(): Boolean {
        return controller?.isLightOs() ?: false
    }
}
