/*
 * Stand-in for the vendor widget library's resource class com.support.progressbar.R, which no registry
 * serves: the ids of the resources the program names, which 001_com/src/main/res defines under the
 * same names with these ids (values/public_support.xml).
 */
package com.support.progressbar;

public final class R {
    private R() {
    }

    public static final class dimen {
        private dimen() {
        }

        public static final int coui_install_download_progress_textsize = 0x7f070f06;
    }
}
