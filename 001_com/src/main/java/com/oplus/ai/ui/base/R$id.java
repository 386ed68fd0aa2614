/*
 * Holds int identifiers for three view IDs in a non-instantiable class.
 */
package com.oplus.ai.ui.base;

public final class R$id {
    public static int appBarLayout = 0x7f090056;
    public static int divider_line = 0x7f0900ed;
    public static int toolbar = 0x7f0902bc;

    private R$id() {
    }
}
