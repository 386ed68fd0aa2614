/*
 * Stand-in for the vendor widget library's preference screen fragment
 * com.garberex.appcompat.preference.COUIPreferenceFragment, which no registry serves: an AndroidX
 * PreferenceFragmentCompat that starts with no preferences; subclasses add theirs. Its title is empty
 * unless a subclass gives one.
 */
package com.garberex.appcompat.preference;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

public class COUIPreferenceFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    /** The title the vendor fragment shows over its list; subclasses give theirs. */
    public String getTitle() {
        return "";
    }
}
