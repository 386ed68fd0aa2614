/*
 * Handles clicks on privacy links in text. Built with a Uri, it launches that Uri and stops;
 * otherwise it opens one of two privacy activities depending on whether the host activity is a
 * PrivacyTransparentActivity.
 */
package com.oplus.aiunit.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.activity.ComponentActivity
import app.text.LinkSpan
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.settings.PersonalPrivacyActivity
import com.oplus.rensalia.settings.PersonalUserPrivacyActivity
import com.oplus.rensalia.settings.PrivacyTransparentActivity
import util.startActivitySafe

class PrivacyLinkSpan(context: Context, private val activity: ComponentActivity?, private val uri: Uri? = null) : LinkSpan(context) {
    override fun onClick(widget: View) {
        super.onClick(widget)
        val context: Context = widget.context
        // A link with its own Uri opens that: "scheme://#Intent;...;end" names an intent, others are viewed.
        uri?.let {
            // Start failures, such as an unparsable intent string or no matching activity, are
            // only logged.
            runCatching {
                context.startActivity(
                    if (it.encodedFragment?.startsWith("Intent;") == true) Intent.parseUri("#" + it.encodedFragment, 0)
                    else Intent(Intent.ACTION_VIEW, it)
                )
            }.onFailure { e -> LogUtil.debug("PrivacyLinkSpan", "startActivitySafe onFailure: $e") }
            return
        }
        val isTransparent = activity is PrivacyTransparentActivity
        val intent: Intent =
            if (isTransparent) Intent(context, PersonalUserPrivacyActivity::class.java) else Intent(
                context,
                PersonalPrivacyActivity::class.java
            )

        // From the transparent activity, isAgreed is reset and the target starts in a new task,
        // clearing activities above an existing instance.
        if (isTransparent) {
            (activity as PrivacyTransparentActivity).isAgreed = false
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK.or(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        }
        // A null activity fails the type check above and so opens PersonalPrivacyActivity.
        context.startActivitySafe(intent)
    }
}
