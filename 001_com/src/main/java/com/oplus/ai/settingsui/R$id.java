/*
 * Maps each view ID name to the integer used with calls such as findViewById; all IDs here begin
 * 0x7f09.
 */
package com.oplus.ai.settingsui;

/** id definitions for class com.oplus.ai.settingsui.R*/
public final class R$id {
    private R$id() {}
    /**
     * These fields are not final, so they are not compile-time constants and cannot serve as case
     * labels in a switch on a view ID; compare them with if and == instead.
     */
    public static int appBarLayout = 0x7f090056;
    public static int btnDownload = 0x7f090070;
    public static int btn_update = 0x7f090076;
    public static int checkUpdate = 0x7f090088;
    public static int checkVersion = 0x7f090089;
    public static int content = 0x7f0900a9;
    public static int divider_line = 0x7f0900ed;
    public static int downloadBtn = 0x7f0900ee;
    /**
     * The same name in R$xml holds a different value, 0x7f120001, so the R$id field must be used
     * where a view ID is expected.
     */
    public static int fragment_ai_service_platform = 0x7f09011d;
    public static int fragment_aigc_detail = 0x7f09011e;
    public static int fragment_aigc_home = 0x7f09011f;
    public static int group_name = 0x7f09012a;
    public static int include_app_bar = 0x7f090142;
    public static int loadingView = 0x7f09016f;
    public static int model_name = 0x7f090195;
    public static int model_update_size = 0x7f090196;
    public static int model_update_title = 0x7f090197;
    public static int offlineDownloadLayout = 0x7f0901cd;
    public static int offlineFileSize = 0x7f0901ce;
    public static int preference_header = 0x7f0901ff;
    public static int preference_highlighted = 0x7f090200;
    public static int privacy_settings_summary_total = 0x7f090201;
    public static int scrollView = 0x7f09022c;
    public static int title = 0x7f0902b6;
    public static int toolbar = 0x7f0902bc;
    public static int tv_open_source_content = 0x7f0902cc;
}
