/*
 * Home screen for the offline large model settings. It sets its layout and title, reads the
 * install scene and download flags from the intent data bundle, and shows the privacy dialog when
 * UIController reports it is needed. On foldable devices the orientation follows the fold state,
 * both when the window is attached and on every configuration change.
 */
package com.oplus.aiunit.settings

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import com.oplus.ai.settingsui.R
import com.oplus.ai.ui.base.util.ScreenUtils
import com.oplus.rensalia.settings.common.UIController

class AIGCHomeActivity : com.oplus.ai.ui.base.BaseSettingsActivity() {

    /**
     * Raised when the activity is reused for a new intent; nothing here resets it.
     */
    var fromNewIntent = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.rensalia_home_aigc_activity)
        setToolbarTitle(R.string.offline_large_model_title)
        parseIntentExtras()
        addWindowInsetsListener()
        if (UIController.isNeedApplyPrivacy(this)) {
            UIController.showPrivacyDialog(this, null, packageName, "llm")
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        fromNewIntent = true
        // The intent is replaced before parsing, so parseIntentExtras reads the new extras.
        setIntent(intent)
        parseIntentExtras()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (ScreenUtils.isFoldFeature(this)) {
            // Unfolded allows user rotation and folded locks portrait. Devices without the fold
            // feature keep their requested orientation.
            requestedOrientation = if (ScreenUtils.isUnFold(this)) {
                ActivityInfo.SCREEN_ORIENTATION_USER
            } else {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (ScreenUtils.isFoldFeature(this)) {
            requestedOrientation = if (ScreenUtils.isUnFold(this)) {
                ActivityInfo.SCREEN_ORIENTATION_USER
            } else {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        }
    }

    /**
     * 解析 Intent 中的离线大模型安装场景名、取消下载和重试下载参数。
     *
     * @return Triple<String, Boolean, Boolean> 对应 sceneName、cancelDownload、retryDownload
     */
    fun parseIntentExtras(): Triple<String, Boolean, Boolean> {
        val intent = intent
        val dataBundle = intent?.getBundleExtra("ai::key::activity_intent_data")

        // Without a bundle or a key, each part takes its default, so a plain launch yields an
        // empty scene name and two false flags.
        return Triple(
            dataBundle?.getString("ai::settings::offline_large_model_install_scene_name", "") ?: "",
            dataBundle?.getBoolean("ai::settings::llm_cancel_download", false) ?: false,
            dataBundle?.getBoolean("ai::settings::llm_retry_download", false) ?: false
        )
    }
}
