package com.oplus.rensalia.ui;

/**
 * Dimension resource identifiers; the fields are not final, so every reference reads the current
 * value at run time.
 */
public final class R$dimen {
    public static int common_margin = 2131165316;
    public static int divider_width_change_offset = 2131166415;
    public static int line_alpha_range_change_offset = 2131166452;
    public static int toolbar_min_height_for_old = 2131167066;

    private R$dimen() {
    }
}
