/*
 * Base activity that, after the parent's setup, requests a window without a title bar.
 */
package com.oplus.aiunit.settings

import android.os.Bundle
import android.view.Window

open class AIBaseSettingsActivity : BaseSettingsActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
    }
}
