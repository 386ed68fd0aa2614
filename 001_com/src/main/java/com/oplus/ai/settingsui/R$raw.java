package com.oplus.ai.settingsui;

/** raw definitions for class com.oplus.ai.settingsui.R*/
public final class R$raw {
    /**
     * This class holds only the raw resource ID and is never instantiated.
     */
    private R$raw() {}
    public static int rensalia_setting_top_icon = 0x7f0e0000;
}
