/*
 * Opens the system internal-storage settings screen with the context of the given
 * DownloadErrorDialog, and logs and swallows any exception the launch throws.
 */
package com.oplus.rensalia.download.ui.widget

import android.content.Intent
import android.provider.Settings
import com.oplus.rensalia.base.utils.LogUtil

private const val TAG = "DownloadErrorDialog"

/**
 * Implementing () -> Unit lets an instance be passed wherever a no-argument callback is expected.
 */
internal class JumpToReleaseSpaceAction(private val receiver: DownloadErrorDialog) : () -> Unit {
    override fun invoke() {
        LogUtil.debug(TAG, "jumpToReleaseSpace")
        try {
            val intent = Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS) //设置跳转
            receiver.context.startActivity(intent)
        } catch (e: Throwable) {
            LogUtil.e(TAG, "jumpToSetting failed:$e")
        }
    }
}
