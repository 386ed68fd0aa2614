/*
 * Follows the same pattern for a plain COUIPreference: each bind stores the row's itemView and
 * then notifies the single registered callback, so outside code can style or query that view.
 */
package com.oplus.rensalia.settings.common

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.preference.PreferenceViewHolder
import androidx.preference.R
import com.garberex.appcompat.preference.COUIPreference

class CustomCOUIPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.preferenceStyle,
    defStyleRes: Int = 0
) : COUIPreference(context, attrs, defStyleAttr, defStyleRes) {

    private var bindViewCallback: OnBindViewCallback? = null

    private var itemView: View? = null

    /**
     * super runs first, so the view is fully bound before it is cached and handed to the callback.
     */
    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val view = holder!!.itemView
        itemView = view
        bindViewCallback?.onBindView(view)
    }

    fun getItemView(): View? = itemView

    interface OnBindViewCallback {
        fun onBindView(view: View?)
    }

    /**
     * Replaces any earlier callback, because only one is held.
     */
    fun setOnBindViewCallback(c: OnBindViewCallback) {
        bindViewCallback = c
    }

    companion object {
        const val TAG = "CustomCOUIPreference"
    }
}
