/*
 * Holds one static int that the static initializer sets once; the class cannot be instantiated.
 */
package com.oplus.rensalia.base;

public final class R$color {
  public static int bg_color_grey_white_default;

  static {
    initValues();
  }

  private static void initValues() {
    bg_color_grey_white_default = 2131099804;
  }

  private R$color() {}
}
