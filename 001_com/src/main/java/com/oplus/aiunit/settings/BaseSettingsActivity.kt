/*
 * Base activity that, above API level 30 while device setup is incomplete, hides the navigation
 * bar in sticky immersive mode with a light status bar.
 */
package com.oplus.aiunit.settings

import com.oplus.ai.ui.base.util.CommonUtils
import android.os.Bundle
import android.view.View
import com.oplus.rensalia.base.AppStatusOwner
import com.oplus.rensalia.base.component.BaseActivity
import com.oplus.rensalia.base.utils.Utils

open class BaseSettingsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (AppStatusOwner.apiVersion > 30 && !CommonUtils.isUserSetupComplete(this)) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }
    }
}
