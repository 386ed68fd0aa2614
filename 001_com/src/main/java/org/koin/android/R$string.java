/*
 * Maps string resource names to int identifiers for this Android library package, so code can name
 * a string by field and pass the int to resource lookups. It holds only static fields and cannot
 * be instantiated.
 */
package org.koin.android;

public final class R$string
{
    /**
     * These fields are not final, so they are not compile-time constants: code reads each value at
     * run time rather than having the number inlined. Every identifier is distinct, and the abc_
     * entries run consecutively from 2131689473 to 2131689499.
     */
    public static int abc_action_bar_home_description = 2131689473;
    public static int abc_action_bar_up_description = 2131689474;
    public static int abc_action_menu_overflow_description = 2131689475;
    public static int abc_action_mode_done = 2131689476;
    public static int abc_activity_chooser_view_see_all = 2131689477;
    public static int abc_activitychooserview_choose_application = 2131689478;
    public static int abc_capital_off = 2131689479;
    public static int abc_capital_on = 2131689480;
    public static int abc_menu_alt_shortcut_label = 2131689481;
    public static int abc_menu_ctrl_shortcut_label = 2131689482;
    public static int abc_menu_delete_shortcut_label = 2131689483;
    public static int abc_menu_enter_shortcut_label = 2131689484;
    public static int abc_menu_function_shortcut_label = 2131689485;
    public static int abc_menu_meta_shortcut_label = 2131689486;
    public static int abc_menu_shift_shortcut_label = 2131689487;
    public static int abc_menu_space_shortcut_label = 2131689488;
    public static int abc_menu_sym_shortcut_label = 2131689489;
    public static int abc_prepend_shortcut_label = 2131689490;
    public static int abc_search_hint = 2131689491;
    public static int abc_searchview_description_clear = 2131689492;
    public static int abc_searchview_description_query = 2131689493;
    public static int abc_searchview_description_search = 2131689494;
    public static int abc_searchview_description_submit = 2131689495;
    public static int abc_searchview_description_voice = 2131689496;
    public static int abc_shareactionprovider_share_with = 2131689497;
    public static int abc_shareactionprovider_share_with_application = 2131689498;
    public static int abc_toolbar_collapse_description = 2131689499;
    /**
     * These two identifiers fall outside that consecutive run.
     */
    public static int search_menu_title = 2131689932;
    public static int status_bar_notification_info_overflow = 2131689965;
    
    /**
     * The private constructor keeps any outside code from creating an instance.
     */
    private R$string() {
        super();
    }
}
