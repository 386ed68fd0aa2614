/*
 * Opens the system wireless settings screen with the context of the given DownloadErrorDialog, and
 * logs and swallows any exception the launch throws.
 */
package com.oplus.rensalia.download.ui.widget

import android.content.Intent
import android.provider.Settings
import com.oplus.rensalia.base.utils.LogUtil

private const val TAG = "DownloadErrorDialog"

/**
 * @Description: 跳转设置页面
 */
internal class JumpToSettingAction(private val receiver: DownloadErrorDialog) : () -> Unit {
    /**
     * The class implements () -> Unit, so callers run this by calling the instance as a function.
     */
    override fun invoke() {
        LogUtil.debug(TAG, "jumpToSetting")
        try {
            val intent = Intent(Settings.ACTION_WIRELESS_SETTINGS) //设置跳转
            receiver.context.startActivity(intent)
        } catch (e: Throwable) {
            LogUtil.e(TAG, "jumpToSetting failed:$e")
        }
    }
}
