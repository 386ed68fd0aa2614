/*
 * Holds int identifiers for five style resources as mutable public static fields; the private
 * constructor prevents creating instances.
 */
package com.oplus.ai.ui.base;

public final class R$style {
    public static int AlertCouiDialogRotating = 0x7f100001;
    public static int AppBaseTheme = 0x7f10002c;
    public static int AppBaseTheme_CardList = 0x7f10002d;
    public static int AppBaseTheme_CardList_PreferenceFragment = 0x7f10002e;
    public static int TranslucentTheme = 0x7f100432;

    private R$style() {
    }
}
