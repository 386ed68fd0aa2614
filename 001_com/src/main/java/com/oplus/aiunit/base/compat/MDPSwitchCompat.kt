package com.oplus.aiunit.base.compat

import android.content.Context
import com.oplus.rensalia.base.compat.SwitchCompat

object MDPSwitchCompat {

    /**
     * The default state of a detect's switch as the system settings hold it: 0 closed, 1 open,
     * -1 for a name without a default switch.
     */
    @JvmStatic
    fun getSwitchDefaultEnable(context: Context, detectName: String): Int {
        return SwitchCompat.getDownloadState(context, detectName)
    }
}
