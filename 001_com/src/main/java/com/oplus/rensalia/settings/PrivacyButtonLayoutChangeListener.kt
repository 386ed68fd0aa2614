package com.oplus.rensalia.settings

import android.view.View
import android.widget.TextView
import com.oplus.rensalia.settings.widget.CustomProgressButton

class PrivacyButtonLayoutChangeListener(
    private val button: CustomProgressButton,
    private val label: TextView
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View?, left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
    ) {
        // Only a size change calls for new text adaptation; a plain move keeps the current one.
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            button.post { button.textAdaptation(label) }
        }
    }
}
