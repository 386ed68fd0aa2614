package com.oplus.rensalia.download.ui.widget

import com.oplus.rensalia.base.BaseApplication
import com.oplus.rensalia.base.compat.SwitchCompat
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.download.ui.widget.BaseDialogHolder.DialogCallback

/**
 * The checkbox of the install confirm dialog is the WLAN auto download switch: each toggle writes
 * the switch at once.
 */
internal object DialogUtil {
    private const val TAG = "InstallConfirmDialog"

    fun handleCheckBoxChecked(callback: DialogCallback?) {
        LogUtil.debug(TAG, "handleCheckBoxChecked $callback")
        SwitchCompat.setSwitch(BaseApplication.getApplication(), true)
    }

    fun handleCheckBoxUnChecked(callback: DialogCallback?) {
        LogUtil.debug(TAG, "handleCheckBoxUnChecked $callback")
        SwitchCompat.setSwitch(BaseApplication.getApplication(), false)
    }
}
