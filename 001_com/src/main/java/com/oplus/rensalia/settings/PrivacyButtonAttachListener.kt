/*
 * Re-fits the privacy button's text against a label each time the button attaches to a window; the
 * work is posted, so it runs after the attach callback returns.
 */
package com.oplus.rensalia.settings

import android.view.View
import android.widget.TextView
import com.oplus.rensalia.settings.widget.CustomProgressButton

class PrivacyButtonAttachListener (
    private val button: CustomProgressButton,
    private val label: TextView
) : View.OnAttachStateChangeListener {
    override fun onViewDetachedFromWindow(v: View) {
        // Keep empty.
    }

    override fun onViewAttachedToWindow(v: View) {
        button.post { button.textAdaptation(label) }
    }
}
