/*
 * Stand-in for the vendor widget library's resource class com.support.dialog.R, which no registry
 * serves: the ids of the resources the program names, which 001_com/src/main/res defines under the
 * same names with these ids (values/public_support.xml).
 */
package com.support.dialog;

public final class R {
    private R() {
    }

    public static final class style {
        private style() {
        }

        public static final int COUIAlertDialog_Progress_Cancelable = 0x7f100f01;
        public static final int COUIAlertDialog_Center_Tiny = 0x7f100f02;
        public static final int Animation_COUI_Dialog = 0x7f100f03;
    }

    public static final class id {
        private id() {
        }

        public static final int progress = 0x7f090f00;
    }
}
