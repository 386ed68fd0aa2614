package com.oplus.rensalia.settings

import android.content.Context
import android.content.Intent
import android.view.View
import app.text.LinkSpan
import com.oplus.rensalia.ui.R

/**
 * The download link of the privacy page: asks the user where to save the policy text. The answer
 * comes back to [PersonalPrivacyActivity.onActivityResult] under REQUEST_CODE_EMAIL.
 */
class PrivacyDocumentSpan(private val activity: PersonalPrivacyActivity, context: Context) : LinkSpan(context) {
    override fun onClick(widget: View) {
        super.onClick(widget)
        val name = activity.getString(R.string.rensalia_personal_privacy_link) + ".txt"
        activity.pendingName = name
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TITLE, name)
        activity.startActivityForResult(intent, PersonalPrivacyActivity.REQUEST_CODE_EMAIL)
    }
}
