package com.oplus.ai.settingsui;

/** style definitions for class com.oplus.ai.settingsui.R*/
public final class R$style {
    /**
     * This class holds the single style ID and is never instantiated. Pass AppBaseTheme wherever a
     * theme resource ID is expected, for example setTheme.
     */
    private R$style() {}
    public static int AppBaseTheme = 0x7f10002c;
}
