/*
 * Applies a received integer as the frame's top padding and sets the other sides to zero.
 */
package com.oplus.aiunit.settings

import android.widget.FrameLayout

internal class ContentLayoutPaddingListener(
    private val contentLayout: FrameLayout
) : (Int) -> Unit {
    override fun invoke(v: Int) {
        contentLayout.setPadding(0, v, 0, 0)
    }
}
