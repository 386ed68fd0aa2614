/*
 * Top settings page for the AI service platform. When UIController.isDomestic() holds and device
 * setup is unfinished, it shows a privacy layout. Its summary combines explanatory text, a
 * settings path chosen by OS version and a tappable privacy link. Otherwise it shows the regular
 * platform layout. Both branches then set the same toolbar title and window insets listener.
 */
package com.oplus.aiunit.settings

import com.oplus.rensalia.settings.PersonalPrivacyLinkSpan
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.widget.FrameLayout
import android.widget.TextView
import com.oplus.ai.settingsui.R
import com.oplus.ai.ui.base.compat.RensaLiaOwnerStatus
import com.oplus.ai.ui.base.util.AppLogger
import com.oplus.ai.ui.base.util.CommonUtils
import com.oplus.rensalia.base.utils.ApiVersionUtils
import com.oplus.rensalia.settings.common.UIController
import layout.ContentLayoutHolder

class RensaLiaSettingsActivity : com.oplus.ai.ui.base.BaseSettingsActivity() {

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (UIController.isDomestic() && !CommonUtils.isUserSetupComplete(this)) {
            AppLogger.i("RensaLiaSettingsActivity", "onCreate boot setup")
            setContentView(R.layout.rensalia_settings_activity)

            val content = findViewById<FrameLayout>(android.R.id.content)
            val contentLayoutHolder = ContentLayoutHolder(content)
            runOnUiThread(androidx.room.j(this, contentLayoutHolder, 2))
            val summary = content!!.findViewById<TextView>(R.id.privacy_settings_summary_total)!!
            val apiLevel = ApiVersionUtils.oplusVersion

            // Example: OS version 33 or above gives the 14_1 path. Below that, an S device with an
            // oplus version under 33 gives the S path, and anything else gives the T path.
            val strengthPath = if (RensaLiaOwnerStatus.osVersion.value >= 33) {
                getString(R.string.strengthen_path_14_1)
            } else if (ApiVersionUtils.isS() && apiLevel < 33) {
                getString(R.string.strengthen_path_s)
            } else {
                getString(R.string.strengthen_path_t)
            }

            // Link spans react to taps only when the text view uses LinkMovementMethod.
            summary.movementMethod = LinkMovementMethod.getInstance()
            summary.text = getString(R.string.strengthen_summary_brief_global_new) + "\n\n" + getString(R.string.strengthen_content_close_global, strengthPath)

            val linkText = getString(R.string.rensalia_personal_privacy_link)
            val fullText = getString(R.string.privacy_protocol_statement, linkText)
            // linkText is the format argument of the statement, so its first occurrence marks
            // where the span starts; end is exclusive.
            val start = fullText.indexOf(linkText)
            val end = start + linkText.length

            val span = SpannableStringBuilder(fullText)
            span.setSpan(PersonalPrivacyLinkSpan(this, this), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // Appending keeps the span and places the statement after the two summary paragraphs.
            summary.append(span)
        } else {
            setContentView(R.layout.activity_ai_service_platform)
        }

        setToolbarTitle(R.string.settings_ai_service_platform_title)
        addWindowInsetsListener()
    }
}
