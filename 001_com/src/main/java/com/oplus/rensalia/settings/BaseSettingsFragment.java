/*
 * Preference fragment base that highlights the preference named by the
 * ":settings:fragment_args_key" value and redoes that highlight whenever the list's adapter
 * reports any change. onCreateAdapter builds the HighlightablePreferenceGroupAdapter that serves
 * as both list adapter and highlight controller. onBindPreferences attaches adapterObserver to the
 * list's current adapter, and onUnbindPreferences detaches it; the bound flag keeps these two
 * steps paired. The highlighted flag is carried across recreation through the saved instance
 * Bundle.
 */
package com.oplus.rensalia.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.preference.PreferenceScreen;
import androidx.recyclerview.widget.RecyclerView;

import com.garberex.appcompat.preference.COUIPreferenceFragment;
import com.oplus.aiunit.settings.HighlightablePreferenceGroupAdapter;

/**
 * Preference fragment that keeps its highlight adapter in sync with list changes.
 */
public abstract class BaseSettingsFragment extends COUIPreferenceFragment {

    /**
     * Adapter the observer is currently registered on. It is kept so the observer can later be
     * unregistered from the same object.
     */
    public RecyclerView.Adapter adapter;
    public HighlightablePreferenceGroupAdapter highlightController;
    /**
     * Restored in onCreate and passed to the controller's constructor; it stays false on a fresh
     * start.
     */
    public boolean highlighted = false;
    /**
     * True between onBindPreferences and onUnbindPreferences, so a repeated bind or unbind does
     * nothing.
     */
    public boolean bound = false;

    /**
     * Every kind of adapter change, including payload updates, leads to the same refreshHighlight
     * call.
     */
    public final RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public final void onChanged() {
            refreshHighlight();
        }

        @Override
        public final void onItemRangeChanged(int positionStart, int itemCount) {
            refreshHighlight();
        }

        @Override
        public final void onItemRangeInserted(int positionStart, int itemCount) {
            refreshHighlight();
        }

        @Override
        public final void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            refreshHighlight();
        }

        @Override
        public final void onItemRangeRemoved(int positionStart, int itemCount) {
            refreshHighlight();
        }

        @Override
        public final void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            refreshHighlight();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null on first creation, which leaves highlighted at false.
        if (savedInstanceState != null) {
            highlighted = savedInstanceState.getBoolean("android:preference_highlighted");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshHighlight();
    }

    public final void refreshHighlight() {
        // Observer callbacks and onResume can run while the fragment is not added, and nothing is
        // highlighted then.
        if (!isAdded()) return;
        HighlightablePreferenceGroupAdapter hc = this.highlightController;
        // Null until onCreateAdapter has run.
        if (hc != null) {
            hc.highlight(getView(), getListView());
        }
    }

    @Override
    public final RecyclerView.Adapter onCreateAdapter(PreferenceScreen preferenceScreen) {
        Bundle args = getArguments();
        // Fragment arguments take priority. The host activity's intent extras are consulted only
        // when the argument key is null or empty.
        String highlightKey = args == null ? null : args.getString(":settings:fragment_args_key");
        Activity activity = getActivity();
        Intent intent = activity != null ? activity.getIntent() : null;
        if (TextUtils.isEmpty(highlightKey) && intent != null) {
            Bundle extras = intent.getExtras();
            highlightKey = extras != null ? extras.getString(":settings:fragment_args_key") : null;
        }
        // Returning the controller as the adapter makes it show the preferences, and the field
        // keeps a handle for later highlight calls.
        HighlightablePreferenceGroupAdapter hc = new HighlightablePreferenceGroupAdapter(preferenceScreen, highlightKey, this.highlighted);
        this.highlightController = hc;
        return hc;
    }

    @SuppressLint("RestrictedApi")
    @Override
    public final void onBindPreferences() {
        if (!this.bound) {
            // Detaches from any previous adapter before switching, so a replaced adapter no longer
            // triggers refreshes.
            RecyclerView.Adapter oldAdapter = this.adapter;
            if (oldAdapter != null) {
                oldAdapter.unregisterAdapterDataObserver(this.adapterObserver);
            }
            RecyclerView listView = getListView();
            RecyclerView.Adapter newAdapter = listView.getAdapter();
            this.adapter = newAdapter;
            if (newAdapter != null) {
                newAdapter.registerAdapterDataObserver(this.adapterObserver);
            }
            this.bound = true;
            // Applies the highlight right away to the newly attached list.
            refreshHighlight();
        }
    }

    @SuppressLint("RestrictedApi")
    @Override
    public final void onUnbindPreferences() {
        if (this.bound) {
            RecyclerView.Adapter oldAdapter = this.adapter;
            if (oldAdapter != null) {
                oldAdapter.unregisterAdapterDataObserver(this.adapterObserver);
                // Clearing the reference stops a later bind from unregistering again, which
                // RecyclerView's observable rejects with an exception.
                this.adapter = null;
            }
            this.bound = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        HighlightablePreferenceGroupAdapter controller = this.highlightController;
        if (controller != null) {
            // Saves the controller's current state rather than the field, so a highlight shown
            // after onCreate is remembered.
            savedInstanceState.putBoolean("android:preference_highlighted", controller.isHighlighted());
        }
    }

}
