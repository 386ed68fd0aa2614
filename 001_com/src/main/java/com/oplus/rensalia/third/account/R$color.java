/*
 * Holds two color resource identifiers as static int fields; the private constructor blocks
 * instantiation.
 */
package com.oplus.rensalia.third.account;

public final class R$color {
    public static int bottom_tool_navi_disable_color = 2131099816;
    public static int bottom_tool_navi_enable_color = 2131099817;

    private R$color() {
    }
}
