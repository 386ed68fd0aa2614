package insets

import android.view.View
import android.view.WindowInsets

/**
 * Pads the app bar's top by the status bar height, so its toolbar sits below the status bar. The
 * insets are passed on unconsumed.
 */
class InsetsListener : View.OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(v: View, insets: WindowInsets): WindowInsets {
        val top = insets.getInsets(WindowInsets.Type.statusBars()).top
        v.setPadding(v.paddingLeft, top, v.paddingRight, v.paddingBottom)
        return insets
    }
}
