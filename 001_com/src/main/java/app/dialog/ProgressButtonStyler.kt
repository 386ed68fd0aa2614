/*
 * Contract for any class that applies a progress look to a given CustomProgressButton.
 */
package app.dialog

import com.oplus.rensalia.settings.widget.CustomProgressButton

interface ProgressButtonStyler {
    fun applyProgressStyle(button: CustomProgressButton)
}
