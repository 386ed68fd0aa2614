package com.oplus.aiunit.settings

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceGroupAdapter
import androidx.preference.PreferenceViewHolder
import androidx.recyclerview.widget.RecyclerView
import com.oplus.ai.ui.base.util.AppLogger

/**
 * Preference list adapter that scrolls to the preference named by the highlight key and flashes
 * its row once. A screen recreated after the flash passes highlighted = true, so it is not
 * repeated.
 */
class HighlightablePreferenceGroupAdapter(
    preferenceGroup: PreferenceGroup,
    private val highlightKey: String?,
    highlighted: Boolean
) : PreferenceGroupAdapter(preferenceGroup) {

    var isHighlighted: Boolean = highlighted
        private set

    private var highlightPosition = RecyclerView.NO_POSITION

    fun highlight(root: View?, recyclerView: RecyclerView?) {
        if (isHighlighted || root == null || recyclerView == null || TextUtils.isEmpty(highlightKey)) {
            return
        }
        val position = getPreferenceAdapterPosition(highlightKey!!)
        if (position < 0) {
            return
        }
        AppLogger.d(TAG, "highlight $highlightKey at $position")
        isHighlighted = true
        highlightPosition = position
        recyclerView.smoothScrollToPosition(position)
        notifyItemChanged(position)
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        if (position == highlightPosition) {
            // Flashed once; later binds of the same row keep its own background.
            highlightPosition = RecyclerView.NO_POSITION
            val view = holder.itemView
            val animator = ValueAnimator.ofObject(ArgbEvaluator(), HIGHLIGHT_COLOR, Color.TRANSPARENT)
            animator.duration = HIGHLIGHT_DURATION
            animator.addUpdateListener { view.setBackgroundColor(it.animatedValue as Int) }
            animator.start()
        }
    }

    companion object {
        private const val TAG = "HighlightablePreferenceGroupAdapter"
        private const val HIGHLIGHT_COLOR = 0x332D7CF6
        private const val HIGHLIGHT_DURATION = 1500L
    }
}
