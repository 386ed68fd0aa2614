package fileutil

import android.content.Context
import android.net.Uri
import android.text.Spanned
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.settings.PersonalPrivacyActivity
import com.oplus.rensalia.settings.PrivacyDocumentSpan

object FileHelper {
    private const val TAG = "FileHelper"

    /**
     * Writes the text of the privacy page, one paragraph a line, to the file [uri] the user picked
     * under [name]. The download link itself is left out.
     */
    fun saveFileToUri(activity: PersonalPrivacyActivity, uri: Uri, name: String) {
        val text = StringBuilder()
        activity.policyView?.let { appendText(it, text) }
        runCatching {
            activity.contentResolver.openOutputStream(uri)?.use { it.write(text.toString().toByteArray()) }
        }.onSuccess { LogUtil.debug(TAG, "saveFileToUri $name done") }
            .onFailure { LogUtil.error(TAG, "saveFileToUri $name failed: $it") }
    }

    /**
     * A picked file that no save is waiting for: only logged.
     */
    fun handleResultUri(context: Context, uri: Uri) {
        LogUtil.debug(TAG, "handleResultUri from ${context.packageName}: $uri")
    }

    private fun appendText(view: View, out: StringBuilder) {
        if (view is TextView) {
            val text = view.text
            if (text !is Spanned || text.getSpans(0, text.length, PrivacyDocumentSpan::class.java).isEmpty()) {
                out.append(text).append('\n')
            }
        } else if (view is ViewGroup) {
            for (i in 0 until view.childCount) appendText(view.getChildAt(i), out)
        }
    }
}
