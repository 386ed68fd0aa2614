/*
 * Maps each layout resource name to the integer ID passed to calls such as setContentView or
 * LayoutInflater.inflate; all IDs here begin 0x7f0c.
 */
package com.oplus.ai.settingsui;

/** layout definitions for class com.oplus.ai.settingsui.R*/
public final class R$layout {
    private R$layout() {}
    public static int activity_ai_service_platform = 0x7f0c001c;
    public static int activity_open_source_statement = 0x7f0c001d;
    public static int rensalia_aigc_file_layout = 0x7f0c0021;
    public static int rensalia_detail_aigc_activity = 0x7f0c0022;
    public static int rensalia_home_aigc_activity = 0x7f0c0023;
    public static int rensalia_settings_activity = 0x7f0c0024;
    public static int appbar_with_divider_layout = 0x7f0c0025;
    public static int layout_large_model_sub_group = 0x7f0c00be;
    public static int layout_large_model_sub_group_update = 0x7f0c00bf;
    public static int layout_large_model_sub_group_update_vision = 0x7f0c00c0;
    public static int layout_large_model_sub_group_vision = 0x7f0c00c1;
    public static int layout_offline_large_model_top_tips = 0x7f0c00c4;
    public static int layout_plugin_update_check = 0x7f0c00c5;
    /**
     * Shares its name with R$id.preference_header but not its value: 0x7f0c0106 here versus
     * 0x7f0901ff there. Inflating needs this field, and findViewById needs the R$id one.
     */
    public static int preference_header = 0x7f0c0106;
}
