/*
 * Settings activity base that requests a window without a title bar after the parent's onCreate
 * has run.
 */
package com.oplus.aiunit.settings

import android.os.Bundle
import android.view.Window

open class RensaLiaBaseSettingsActivity : com.oplus.ai.ui.base.BaseSettingsActivity() {
    companion object {
        const val defaultValue = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
    }
}
