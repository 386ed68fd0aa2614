/*
 * Stand-in for the vendor widget library's resource class com.support.preference.R, which no registry
 * serves: the ids of the resources the program names, which 001_com/src/main/res defines under the
 * same names with these ids (values/public_support.xml).
 */
package com.support.preference;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static final int couiMenuPreferenceStyle = 0x7f040f07;
    }

    public static final class layout {
        private layout() {
        }

        public static final int coui_preference_percent_recyclerview = 0x7f0c0f00;
    }

    public static final class id {
        private id() {
        }

        public static final int appbar_layout = 0x7f090f01;
    }
}
