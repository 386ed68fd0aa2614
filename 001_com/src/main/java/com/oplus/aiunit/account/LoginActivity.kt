/*
 * Receives an authorize request by intent, either runs the privacy check first or goes straight
 * on, and then passes an AuthorizePack holding itself to the account processor. The activity
 * finishes through release, either here when the privacy check ends without consent or from
 * AuthorizeProcessor's login callbacks.
 */
package com.oplus.aiunit.account

import android.os.Bundle

import com.oplus.rensalia.base.compat.SwitchCompat
import com.oplus.rensalia.base.component.BaseActivity
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.delegate.AIDelegate
import com.oplus.rensalia.delegate.AuthorizePack
import com.oplus.rensalia.delegate.Stamp
import com.oplus.aiunit.toolkits.AISettings

import listener.CheckUpdateListener

class LoginActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogUtil.i(TAG, "onCreate")

        val intent = intent
        val data = intent?.getBundleExtra("ai::key::activity_intent_data")

        // When the extra is missing or the method is not authorize, nothing is delegated and the
        // activity stays open.
        if (data != null) {
            val method = data.getString("ai::key::method_call")
            when (method) {
                "ai::value::authorize" -> {
                    if (SwitchCompat.isPrivacyAgreementPending()) {
                        showPrivacyDialog(data)
                    } else {
                        doAuthorize(data)
                    }
                }
                else -> {}
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        LogUtil.i(TAG, "onDestroy")
    }

    /**
     * Public so that AuthorizeProcessor can finish this activity once login reports back.
     */
    fun release() {
        finish()
    }

    private fun showPrivacyDialog(bundle: Bundle) {
        AISettings.checkPrivacy(this@LoginActivity, object : CheckUpdateListener {
            override fun onError(code: Int) {
                LogUtil.i(TAG, "onError : [$code]")
                release()
            }

            override fun onSwitch(status: Int) {
                LogUtil.i(TAG, "onSwitch status : [$status]")
                // Only status 1 continues to authorize; any other value finishes the activity.
                if (status == 1) {
                    doAuthorize(bundle)
                } else {
                    release()
                }
            }

            override fun onUI(status: Int) {
                LogUtil.i(TAG, "onUI status : [$status]")
                // Only status 0 finishes here; other values leave the activity open.
                if (status == 0) {
                    release()
                }
            }

        }, false)
    }

    private fun doAuthorize(data: Bundle) {
        // The method string becomes the Stamp event, so AuthorizeProcessor sees
        // "ai::value::authorize"; a missing method gives an empty event that matches none of its
        // branches.
        AIDelegate.delegate(
            AuthorizePack(data, this@LoginActivity),
            Stamp(
                TAG,
                "ai::processor::account",
                data.getString("ai::key::method_call") ?: ""
            )
        )
    }

    companion object {
        private const val TAG = "LoginActivity"
    }
}
