/*
 * Builds a view intent for the uri with its resolved type and a read grant, then starts it through
 * startActivitySafe, so a missing viewer is only logged.
 */
package com.oplus.rensalia.settings

import android.content.Intent
import android.net.Uri
import android.view.View
import util.startActivitySafe

/**
 * Opens the saved privacy file at [uri] for viewing.
 */
class UriClickListener(private val uri: Uri, private val activity: PersonalPrivacyActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        // An unknown type falls back to text/plain.
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, activity.contentResolver.getType(uri) ?: "text/plain")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivitySafe(intent)
    }
}
