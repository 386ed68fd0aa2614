/*
 * Holds eight public static int fields that the static block fills by calling initValues when the
 * class initializes; no instance can be created.
 */
package com.oplus.rensalia.base;

public final class R$string {
  public static int app_platform_code;

  public static int permission_code;

  public static int size_unit_bit;

  public static int size_unit_byte;

  public static int size_unit_g_byte;

  public static int size_unit_k_byte;

  public static int size_unit_m_byte;

  public static int wlan_auto_download_and_update_title;

  static {
    initValues();
  }

  /**
   * The fields are not final, so they are not compile-time constants, and readers fetch these
   * values at run time instead of inlining them.
   */
  private static void initValues() {
    size_unit_bit = 2131689960;
    size_unit_byte = 2131689961;
    size_unit_k_byte = 2131689963;
    size_unit_m_byte = 2131689964;
    size_unit_g_byte = 2131689962;
    wlan_auto_download_and_update_title = 2131690013;
    permission_code = 2131689840;
    app_platform_code = 2131689506;
  }

  private R$string() {}
}
