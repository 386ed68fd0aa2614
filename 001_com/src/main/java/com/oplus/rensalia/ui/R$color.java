/*
 * Color resource identifiers as static, non-final int fields; the private constructor keeps the
 * class uninstantiable.
 */
package com.oplus.rensalia.ui;

public final class R$color {
    public static int boot_guide_black = 2131099808;
    public static int color_high_light = 2131099834;
    public static int color_privacy_down_bg = 2131099835;
    public static int color_privacy_down_sec_bg = 2131099836;
    public static int color_privacy_down_tv = 2131099837;

    private R$color() {
    }
}
