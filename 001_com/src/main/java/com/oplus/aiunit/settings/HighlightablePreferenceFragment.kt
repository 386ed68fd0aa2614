/*
 * Base preference fragment that gives its list a HighlightablePreferenceGroupAdapter and keeps
 * that adapter's highlight current. The key to highlight comes from the fragment arguments, else
 * the activity intent extras, and the highlighted state survives recreation through saved state.
 * While preferences are bound, an observer on the list's adapter calls refreshHighlight for each
 * data change, and onResume calls it as well.
 */
package com.oplus.aiunit.settings

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.TextUtils
import androidx.preference.PreferenceScreen
import androidx.recyclerview.widget.RecyclerView
import com.garberex.appcompat.preference.COUIPreferenceFragment

abstract class HighlightablePreferenceFragment : COUIPreferenceFragment() {

    companion object {
        private const val SAVE_HIGHLIGHTED_KEY = "android:preference_highlighted"
    }

    /**
     * Set only from saved state in onCreate, then handed to the adapter built in onCreateAdapter.
     */
    protected var highlighted: Boolean = false
        private set
    private var adapter: HighlightablePreferenceGroupAdapter? = null
    /**
     * Keeps the observer registered at most once per bind cycle.
     */
    private var bound = false
    private var localAdapter: RecyclerView.Adapter<*>? = null

    private val adapterDataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            refreshHighlight()
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
            refreshHighlight()
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) {
            refreshHighlight()
        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            refreshHighlight()
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            refreshHighlight()
        }

        override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) {
            refreshHighlight()
        }
    }

    fun refreshHighlight() {
        // Does nothing until the fragment is added; before onCreateAdapter the adapter is null and
        // the call is skipped too.
        if (!isAdded) {
            return
        }

        adapter?.highlight(view, listView)
    }

    @SuppressLint("RestrictedApi")
    final override fun onBindPreferences() {
        if (!bound) {
            // Detaches from any earlier adapter before switching to the list's current one, so old
            // adapters stop triggering refreshes.
            localAdapter?.unregisterAdapterDataObserver(adapterDataObserver)
            localAdapter = listView.adapter
            localAdapter?.registerAdapterDataObserver(adapterDataObserver)
            bound = true
            refreshHighlight()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            highlighted = savedInstanceState.getBoolean(SAVE_HIGHLIGHTED_KEY)
        }
    }

    final override fun onCreateAdapter(preferenceScreen: PreferenceScreen): RecyclerView.Adapter<*> {
        var highlightKey = arguments?.getString(":settings:fragment_args_key")
        val intent = activity?.intent
        // TextUtils.isEmpty treats both a null and an empty key as missing.
        if (TextUtils.isEmpty(highlightKey) && intent != null) {
            highlightKey = intent.extras?.getString(":settings:fragment_args_key")
        }
        val adapter = HighlightablePreferenceGroupAdapter(preferenceScreen, highlightKey, highlighted)
        this.adapter = adapter
        return adapter
    }

    override fun onResume() {
        super.onResume()
        refreshHighlight()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the adapter's live state rather than the field, so a highlight shown in this
        // instance is remembered; nothing is saved without an adapter.
        adapter?.let { outState.putBoolean(SAVE_HIGHLIGHTED_KEY, it.isHighlighted) }
    }

    @SuppressLint("RestrictedApi")
    final override fun onUnbindPreferences() {
        if (bound) {
            localAdapter?.let {
                it.unregisterAdapterDataObserver(adapterDataObserver)
                localAdapter = null
            }
            // Reset even when no adapter was registered.
            bound = false
        }
    }
}
