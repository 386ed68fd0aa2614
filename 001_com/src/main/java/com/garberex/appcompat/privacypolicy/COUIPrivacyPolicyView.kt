/*
 * Lays out privacy policy content as a vertical list that can be styled by an outer theme. The
 * nested Section container sets each child's top margin as it is added. The margin depends on the
 * child's integer layout tag and on the tag of the child before it. Sections are normally created
 * through addSection, and their children go through Section.addView.
 */
package com.garberex.appcompat.privacypolicy

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.core.view.get
import com.support.privacypolicy.R

/** This view is part of the COUI privacy policy component used for rendering the privacy policy content. */
open class COUIPrivacyPolicyView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    init {
        orientation = LinearLayout.VERTICAL
        // Opts this view out of the platform's automatic force-dark recoloring.
        isForceDarkAllowed = false
    }

    /**
     * Marked final so subclasses of this open class cannot override padding handling. It only
     * forwards to LinearLayout.
     */
    final override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        super.setPadding(left, top, right, bottom)
    }

    class Section(context: Context) : LinearLayout(context) {

        /**
         * Only this single-argument addView applies the spacing rules. Any layoutParams already on
         * the child are replaced. Example: adding body, table, body gives margins of 0, the table
         * margin, then the table margin again, because the third child follows a table.
         */
        override fun addView(child: View) {
            child.layoutParams = when {
                childCount == 0 -> sectionLayoutParams(null)
                child.getLayoutTag() == PrivacyPolicyViewConst.TAG_SMALL_TITLE -> {
                    sectionLayoutParams(R.dimen.coui_component_privacy_policy_small_title_margin_top)
                }
                // A table gets the table margin unless it is the first child. Any child placed
                // directly after a table also gets the table margin.
                child.getLayoutTag() == PrivacyPolicyViewConst.TAG_TABLE && childCount > 0 ||
                        (if (childCount == 0) -1 else this[childCount - 1].getLayoutTag()) ==
                        PrivacyPolicyViewConst.TAG_TABLE -> {
                    sectionLayoutParams(R.dimen.coui_component_privacy_policy_table_margin_vertical)
                }
                else -> sectionLayoutParams(R.dimen.coui_component_privacy_policy_body_margin_top)
            }
            super.addView(child)
        }
    }
}
