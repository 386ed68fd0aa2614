/*
 * Holds nine public static int fields, each given a fixed value by initValues when the class is
 * first initialized; the private constructor blocks creating instances.
 */
package com.oplus.rensalia.base;

public final class R$dimen {
  public static int common_line_spacing;

  public static int common_margin;

  public static int common_margin_top;

  public static int divider_background_height;

  public static int divider_margin_start_end;

  public static int divider_width_change_offset;

  public static int divider_width_start_count_offset;

  public static int line_alpha_range_change_offset;

  public static int toolbar_margin_top;

  static {
    initValues();
  }

  /**
   * The assignment order differs from the declaration order but has no effect, since each field is
   * set on its own and class initialization finishes before another class can read them.
   */
  private static void initValues() {
    divider_background_height = 2131166413;
    divider_width_change_offset = 2131166415;
    divider_width_start_count_offset = 2131166416;
    line_alpha_range_change_offset = 2131166452;
    divider_margin_start_end = 2131166414;
    toolbar_margin_top = 2131167063;
    common_line_spacing = 2131165315;
    common_margin_top = 2131165317;
    common_margin = 2131165316;
  }

  private R$dimen() {}
}
