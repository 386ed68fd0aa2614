/*
 * A link span whose click runs the base LinkSpan handling and then opens the personal privacy
 * screen; when no activity is given, it stops after the base handling.
 */
package com.oplus.rensalia.settings

import android.content.Context
import android.view.View
import app.text.LinkSpan
import com.oplus.aiunit.settings.RensaLiaSettingsActivity
import com.oplus.rensalia.settings.common.UIController

class PersonalPrivacyLinkSpan(context: Context, val mActivity: RensaLiaSettingsActivity?) :
    LinkSpan(context) {
    override fun onClick(widget: View) {
        super.onClick(widget)
        mActivity?.let { UIController.startPersonalPrivacyActivity(it) }
    }
}
