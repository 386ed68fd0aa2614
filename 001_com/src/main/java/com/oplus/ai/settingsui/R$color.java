/*
 * Maps each color resource name to an integer ID that callers pass to color lookups such as
 * getColor; every ID here begins 0x7f06.
 */
package com.oplus.ai.settingsui;

/** color definitions for class com.oplus.ai.settingsui.R*/
public final class R$color {
    private R$color() {}
    /**
     * Holds a resource ID, not an ARGB value: 0x7f06009e used directly as a color would paint with
     * the ID's own bits, so it must first go through a lookup such as ContextCompat.getColor.
     */
    public static int black_90 = 0x7f06009e;
    public static int boot_guide_black = 0x7f0600a0;
    public static int boot_guide_black_gray = 0x7f0600a1;
    public static int boot_guide_btn_gray = 0x7f0600a2;
    public static int boot_guide_title_2 = 0x7f0600a3;
    public static int boot_guide_title_4 = 0x7f0600a4;
    public static int boot_guide_title_5 = 0x7f0600a5;
    public static int button_divider_line = 0x7f0600b0;
    public static int color_high_light = 0x7f0600ba;
    public static int color_privacy_down_bg = 0x7f0600bb;
    public static int color_privacy_down_sec_bg = 0x7f0600bc;
    public static int color_privacy_down_tv = 0x7f0600bd;
    public static int color_unit_bg = 0x7f0600be;
    public static int color_unit_down_bg = 0x7f0600bf;
    public static int color_unit_down_sec_bg = 0x7f0600c0;
    public static int color_unit_down_tv = 0x7f0600c1;
    public static int color_unit_suc_bg = 0x7f0600c2;
    public static int color_unit_suc_tv = 0x7f0600c3;
    public static int white_alpha100 = 0x7f0607ac;
    public static int white_bg = 0x7f0607ad;
    public static int white_text_gray = 0x7f0607ae;
}
