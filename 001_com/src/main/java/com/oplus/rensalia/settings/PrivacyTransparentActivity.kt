package com.oplus.rensalia.settings

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.delegate.PrivacyListener

/**
 * Window for the privacy alert when the caller holds no activity: the intent data names the
 * calling package and scene, and the activity finishes when the alert is dismissed.
 */
class PrivacyTransparentActivity : AppCompatActivity() {

    /**
     * The user's answer to the alert; PrivacyLinkSpan clears it when the user opens the policy.
     */
    var isAgreed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val data = intent?.getBundleExtra("ai::key::activity_intent_data")
        showUserPrivacyAlertWithActivity(
            this,
            finishActivityWhenDismiss = true,
            caller = data?.getString("package::package_name"),
            scene = data?.getString("package::scene_name"),
            userPrivacyCallBack = object : PrivacyListener {
                override fun onPrivacyAgreed(agreed: Boolean) {
                    isAgreed = agreed
                }
            }
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        LogUtil.debug("PrivacyTransparentActivity", "onDestroy isAgreed: $isAgreed")
    }
}
