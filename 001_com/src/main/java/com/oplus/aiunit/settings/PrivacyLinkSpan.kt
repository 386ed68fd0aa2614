package com.oplus.aiunit.settings

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.activity.ComponentActivity
import app.text.LinkSpan
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.settings.PersonalPrivacyActivity
import com.oplus.rensalia.settings.PersonalUserPrivacyActivity
import com.oplus.rensalia.settings.PrivacyTransparentActivity

class PrivacyLinkSpan(context: Context, private val activity: ComponentActivity?) : LinkSpan(context) {
    override fun onClick(widget: View) {
        super.onClick(widget)
        val context: Context = widget.context
        // The transparent activity opens PersonalUserPrivacyActivity in a new task with CLEAR_TOP,
        // resetting isAgreed first. Any other activity opens PersonalPrivacyActivity.
        val isTransparent = activity is PrivacyTransparentActivity
        val intent: Intent =
            if (isTransparent) Intent(context, PersonalUserPrivacyActivity::class.java) else Intent(
                context,
                PersonalPrivacyActivity::class.java
            )

        if (isTransparent) {
            (activity as PrivacyTransparentActivity).isAgreed = false
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK.or(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        }
        runCatching { context.startActivity(intent) }
            .onFailure { LogUtil.debug("PrivacyLinkSpan", "startActivitySafe onFailure: $it") }
    }
}
