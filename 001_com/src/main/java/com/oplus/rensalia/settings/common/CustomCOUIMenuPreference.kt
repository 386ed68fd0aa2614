/*
 * Extends COUIMenuPreference so that code outside the preference can reach the row view after
 * binding. Each onBindViewHolder call stores the holder's itemView and then passes it to the one
 * registered callback. Register the callback before the preference is bound; a bind that happens
 * first is not replayed to a callback set later.
 */
package com.oplus.rensalia.settings.common

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.preference.PreferenceViewHolder
import com.garberex.appcompat.preference.COUIMenuPreference
import com.support.preference.R

class CustomCOUIMenuPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.couiMenuPreferenceStyle,
    defStyleRes: Int = 0
) : COUIMenuPreference(context, attrs, defStyleAttr, defStyleRes) {

    private var bindViewCallback: OnBindViewCallback? = null

    private var itemView: View? = null

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val view = holder!!.itemView
        itemView = view
        bindViewCallback?.onBindView(view)
    }

    /**
     * Returns null until the first bind, and after that the view from the latest bind.
     */
    fun getItemView(): View? = itemView

    interface OnBindViewCallback {
        fun onBindView(view: View?)
    }

    fun setOnBindViewCallback(c: OnBindViewCallback) {
        bindViewCallback = c
    }

    companion object {
        const val TAG = "CustomCOUIMenuPreference"
    }
}
