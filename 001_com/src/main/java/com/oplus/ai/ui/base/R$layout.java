/*
 * Holds the int identifier of a single layout resource.
 */
package com.oplus.ai.ui.base;

public final class R$layout {
    public static int appbar_with_divider_layout = 0x7f0c0025;

    private R$layout() {
    }
}
