/*
 * Holds int identifiers for dimension resources as public static fields, one per name, in a class
 * that cannot be instantiated because its only constructor is private.
 */
package com.oplus.ai.ui.base;

public final class R$dimen {
    /**
     * The fields are static but not final, so they are not compile-time constants. Code that reads
     * them loads the current field value instead of having the number copied in when it is
     * compiled, and any code can reassign them.
     */
    public static int common_line_spacing = 0x7f070083;
    public static int common_margin = 0x7f070084;
    public static int common_margin_top = 0x7f070085;
    public static int coui_component_statement_land_panel_top_margin = 0x7f07018e;
    public static int coui_component_statement_small_land_confirm_margin_top = 0x7f0701b4;
    public static int coui_component_statement_tiny_btn_confirm_tiny_margin_bottom = 0x7f0701b6;
    public static int coui_component_statement_tiny_custom_functional_area_padding_top = 0x7f0701b7;
    public static int coui_component_statement_tiny_custom_functional_area_wrapper_padding_top = 0x7f0701b8;
    public static int coui_component_statement_tiny_scroll_button_tiny_margin_top = 0x7f0701b9;
    public static int coui_component_statement_tiny_scrollview_margin_top = 0x7f0701ba;
    public static int coui_component_statement_tiny_txt_exit_tiny_margin_bottom = 0x7f0701bb;
    public static int coui_full_page_statement_exit_min_height = 0x7f070228;
    public static int divider_background_height = 0x7f0704cd;
    public static int divider_margin_start_end = 0x7f0704ce;
    public static int divider_width_start_count_offset = 0x7f0704d0;
    public static int dp_138 = 0x7f0704d1;
    public static int dp_44 = 0x7f0704d2;
    public static int dp_84 = 0x7f0704d3;
    public static int preference_headerView_height = 0x7f07069d;
    public static int toolbar_min_height_for_old = 0x7f07075a;

    private R$dimen() {
    }
}
