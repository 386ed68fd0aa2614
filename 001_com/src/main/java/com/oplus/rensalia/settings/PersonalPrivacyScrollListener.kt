/*
 * Fades in the activity's divider and widens it as the page scrolls, writing through the
 * activity's shared divider fields.
 */
package com.oplus.rensalia.settings

import android.view.View
import kotlin.math.abs

class PersonalPrivacyScrollListener(val activity: PersonalPrivacyActivity) :
    View.OnScrollChangeListener {
    override fun onScrollChange(
        v: View?,
        scrollX: Int,
        scrollY: Int,
        oldScrollX: Int,
        oldScrollY: Int
    ) {

        if (activity.dividerLine != null) {
            // Clamps scrollY to the fade offset. With an offset of 100, scrollY 40 gives alpha
            // 0.4, and scrollY 250 gives 1.0.
            val sy = if(scrollY <= activity.dividerAlphaChangeOffset) scrollY else activity.dividerAlphaChangeOffset
            activity.dividerLine?.alpha =
                abs(sy) / activity.dividerAlphaChangeOffset.toFloat()
            // Stays 0 until scrollY passes the fade offset. With an offset of 100 and a width
            // offset of 200, scrollY 150 gives 0.75.
            activity.dividerAlpha =
                abs(if (scrollY <= activity.dividerAlphaChangeOffset) 0 else scrollY) / activity.dividerWidthChangeOffset.toFloat()
            activity.dividerLayoutParams?.width = (activity.lastScrollY + activity.marginLeftRight * activity.dividerAlpha).toInt()
            // The params are assigned again so the width change takes effect.
            activity.dividerLine?.layoutParams = activity.dividerLayoutParams
        }
    }

}
