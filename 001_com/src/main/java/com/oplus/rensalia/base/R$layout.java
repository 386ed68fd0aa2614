/*
 * Holds one static int set during class initialization; the class cannot be instantiated.
 */
package com.oplus.rensalia.base;

public final class R$layout {
  public static int appbar_with_divider_layout;

  static {
    initValues();
  }

  private static void initValues() {
    appbar_with_divider_layout = 2131492901;
  }

  private R$layout() {}
}
