package com.oplus.rensalia.ui;

/**
 * Holds one theme style resource identifier as a mutable static int.
 */
public final class R$style {
    public static int AppBaseTheme = 2131755052;

    private R$style() {
    }
}
