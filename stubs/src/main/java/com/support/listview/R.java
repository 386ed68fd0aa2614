/*
 * Stand-in for the vendor widget library's resource class com.support.listview.R, which no registry
 * serves: the ids of the resources the program names, which 001_com/src/main/res defines under the
 * same names with these ids (values/public_support.xml).
 */
package com.support.listview;

public final class R {
    private R() {
    }

    public static final class dimen {
        private dimen() {
        }

        public static final int coui_list_item_divider_left_margin = 0x7f070f02;
        public static final int coui_list_to_ex_top_padding = 0x7f070f03;
    }
}
