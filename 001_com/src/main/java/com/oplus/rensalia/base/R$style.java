/*
 * Holds five static int fields set to fixed values in initValues at class initialization; because
 * they are not final, readers fetch them at run time rather than inlining them.
 */
package com.oplus.rensalia.base;

public final class R$style {
  public static int AlertCouiDialogRotating;

  public static int AppBaseTheme;

  public static int AppBaseTheme_CardList;

  public static int AppBaseTheme_CardList_PreferenceFragment;

  public static int TranslucentTheme;

  static {
    initValues();
  }

  private static void initValues() {
    AlertCouiDialogRotating = 2131755009;
    AppBaseTheme = 2131755052;
    AppBaseTheme_CardList = 2131755053;
    AppBaseTheme_CardList_PreferenceFragment = 2131755054;
    TranslucentTheme = 2131756082;
  }

  private R$style() {}
}
