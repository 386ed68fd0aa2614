/*
 * Base activity for settings screens. On creation it may hide the navigation bar in immersive
 * mode. It forwards permission results to UIController after the framework handles them, and it
 * can title the layout's toolbar.
 */
package com.oplus.ai.ui.base

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import com.garberex.appcompat.toolbar.COUIToolbar
import com.oplus.ai.ui.base.util.CommonUtils
import com.oplus.rensalia.base.component.BaseActivity
import com.oplus.rensalia.base.utils.ApiVersionUtils
import com.oplus.rensalia.settings.common.UIController

@SuppressLint("Registered")
open class BaseSettingsActivity : BaseActivity() {
    companion object {
        const val defaultFlag = 0
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both conditions must hold: the platform version is above 35 and device setup has not
        // finished, as read by CommonUtils.isUserSetupComplete; otherwise the system UI flags stay
        // untouched.
        if ((ApiVersionUtils.oplusVersion > 35) && !CommonUtils.isUserSetupComplete(this)) {
            // 用户设置未完成时隐藏导航栏
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }
    }

    final override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        UIController.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    fun setToolbarTitle(titleRes: Int) {
        // If the layout has no toolbar view, findViewById gives null and no title is set.
        findViewById<COUIToolbar>(R.id.toolbar)?.title = getString(titleRes)
    }
}
