/*
 * Holds three static int fields that receive fixed values during class initialization; the private
 * constructor blocks instantiation.
 */
package com.oplus.rensalia.base;

public final class R$id {
  public static int appBarLayout;

  public static int divider_line;

  public static int toolbar;

  static {
    initValues();
  }

  private static void initValues() {
    divider_line = 2131296493;
    appBarLayout = 2131296342;
    toolbar = 2131296956;
  }

  private R$id() {}
}
