/*
 * Shows a short toast for the given string resource on the main thread, using the fragment's
 * hostActivity as context.
 */
package com.oplus.rensalia.settings

import android.widget.Toast
import com.oplus.ai.ui.base.util.runOnMain

internal class ShowToastMainAction(
    private val fragment: OfflineLargeModelFragment,
    private val resId: Int,
) {
    fun show() {
        runOnMain {
            Toast.makeText(fragment.hostActivity, resId, Toast.LENGTH_SHORT).show()
        }
    }
}
