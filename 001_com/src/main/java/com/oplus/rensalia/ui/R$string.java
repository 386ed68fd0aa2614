/*
 * Holds string resource identifiers as static int fields, one per text resource. The values rise
 * in field order but leave gaps between neighbours, so one identifier can never be computed from
 * another by adding an offset. The fields are not final: any assignment changes what every later
 * reader sees, and callers cannot use them as switch labels. The private constructor blocks
 * instantiation.
 */
package com.oplus.rensalia.ui;

public final class R$string {
    /**
     * The three rensalia_ entries are the lowest values in the class and are numbered before
     * app_name.
     */
    public static int rensalia_boot_permission_statement = 2131689500;
    public static int rensalia_boot_statement_global = 2131689501;
    public static int rensalia_personal_privacy_link = 2131689503;
    public static int app_name = 2131689505;
    public static int cancel = 2131689536;
    public static int collect_info_list = 2131689542;
    /**
     * The offline dialog needs title, message and button identifiers together, and each is a
     * separate resource.
     */
    public static int dialog_function_offline_button = 2131689596;
    public static int dialog_function_offline_message = 2131689597;
    public static int dialog_function_offline_title = 2131689598;
    public static int dialog_summary_message = 2131689610;
    public static int dialog_summary_title = 2131689611;
    public static int more = 2131689720;
    /**
     * Address, domestic address, footer annotation and post code come in three parallel sets that
     * differ only by brand segment. Nothing in this class maps a brand to its set, so the caller
     * must pick all four from the same set.
     */
    public static int oneplus_address = 2131689825;
    public static int oneplus_domestic_address = 2131689826;
    public static int oneplus_footer_annotation = 2131689827;
    public static int oneplus_post_code = 2131689828;
    public static int open = 2131689829;
    public static int oppo_address = 2131689830;
    public static int oppo_domestic_address = 2131689831;
    public static int oppo_footer_annotation = 2131689832;
    public static int oppo_post_code = 2131689833;
    public static int personal_privacy_title = 2131689843;
    /**
     * Policy sections share a common prefix and split into titles and numbered paragraphs;
     * numbering is not complete, since mainpart has paragraph1 and paragraph3 only.
     */
    public static int policy_domestic_section_collect_paragraph1 = 2131689852;
    public static int policy_domestic_section_collect_paragraph2 = 2131689853;
    public static int policy_domestic_section_collect_paragraph3 = 2131689854;
    public static int policy_domestic_section_collect_paragraph4 = 2131689855;
    public static int policy_domestic_section_collect_paragraph5_list_item = 2131689856;
    public static int policy_domestic_section_collect_paragraph5_list_title = 2131689857;
    public static int policy_domestic_section_collect_paragraph5_title = 2131689858;
    public static int policy_domestic_section_collect_title = 2131689859;
    /**
     * The contact section repeats the brand split, with separate link and paragraph3 identifiers
     * for each of the three brands.
     */
    public static int policy_domestic_section_contact_oneplus_link = 2131689860;
    public static int policy_domestic_section_contact_oppo_link = 2131689861;
    public static int policy_domestic_section_contact_paragraph1 = 2131689862;
    public static int policy_domestic_section_contact_paragraph2 = 2131689863;
    public static int policy_domestic_section_contact_paragraph3_oneplus = 2131689864;
    public static int policy_domestic_section_contact_paragraph3_oppo = 2131689865;
    public static int policy_domestic_section_contact_paragraph3_realme = 2131689866;
    public static int policy_domestic_section_contact_realme_link = 2131689867;
    public static int policy_domestic_section_contact_title = 2131689868;
    public static int policy_domestic_section_mainpart_paragraph1 = 2131689869;
    public static int policy_domestic_section_mainpart_paragraph3 = 2131689870;
    public static int policy_domestic_section_mainpart_title = 2131689871;
    public static int policy_domestic_section_minors_paragraph = 2131689872;
    public static int policy_domestic_section_minors_paragraph2 = 2131689873;
    public static int policy_domestic_section_minors_paragraph2_strong = 2131689874;
    public static int policy_domestic_section_minors_title = 2131689875;
    public static int policy_domestic_section_privacy_head1 = 2131689876;
    public static int policy_domestic_section_privacy_head2 = 2131689877;
    public static int policy_domestic_section_save_address_paragraph = 2131689878;
    public static int policy_domestic_section_save_address_title = 2131689879;
    public static int policy_domestic_section_save_time_paragraph = 2131689880;
    public static int policy_domestic_section_save_time_paragraph2 = 2131689881;
    public static int policy_domestic_section_save_time_title = 2131689882;
    public static int policy_domestic_section_save_title = 2131689883;
    public static int policy_domestic_section_welcome = 2131689884;
    /**
     * The agree, not-agree and loading labels are separate identifiers, so a button switching
     * between states must swap its text from these values.
     */
    public static int privacy_button_agree = 2131689888;
    public static int privacy_button_config_loading = 2131689889;
    public static int privacy_button_not_agree = 2131689890;
    public static int privacy_config_loading_title = 2131689891;
    public static int privacy_content = 2131689892;
    public static int privacy_content_simple = 2131689893;
    public static int privacy_domestic_effective_time = 2131689894;
    public static int privacy_domestic_update_time = 2131689895;
    public static int privacy_effective_time_title = 2131689896;
    public static int privacy_policy_title = 2131689897;
    public static int privacy_policy_title_doc = 2131689898;
    public static int privacy_protocol_statement = 2131689899;
    /**
     * Settings entries come in pairs ending in _s and _t that share every other part of their
     * names; each pair holds two distinct identifiers.
     */
    public static int privacy_settings_ai_summary_summary_brief_new = 2131689900;
    public static int privacy_settings_ai_summary_summary_full_content = 2131689901;
    public static int privacy_settings_ai_summary_switch_path_s = 2131689902;
    public static int privacy_settings_ai_summary_switch_path_t = 2131689903;
    public static int privacy_settings_ai_summary_title = 2131689904;
    public static int privacy_settings_summary_brief_new = 2131689905;
    public static int privacy_settings_summary_close_content = 2131689906;
    public static int privacy_settings_switch_path_s = 2131689907;
    public static int privacy_settings_switch_path_t = 2131689908;
    public static int privacy_settings_title = 2131689909;
    public static int privacy_title = 2131689910;
    public static int privacy_update_time_title = 2131689911;
    public static int queue_success_description_remover = 2131689918;
    public static int realme_address = 2131689919;
    public static int realme_domestic_address = 2131689920;
    public static int realme_footer_annotation = 2131689921;
    public static int realme_post_code = 2131689922;
    public static int recommend_subtitle = 2131689923;
    public static int recommend_title = 2131689925;
    public static int settings_ai_service_platform_privacy_title = 2131689940;
    /**
     * These strengthen_ entries include a switch key and a key hint; they are text resources too
     * and are resolved like the others.
     */
    public static int strengthen_content_close_global = 2131689966;
    public static int strengthen_path_14_1 = 2131689967;
    public static int strengthen_path_s = 2131689968;
    public static int strengthen_path_t = 2131689969;
    public static int strengthen_service_ai_summary_switch_key = 2131689970;
    public static int strengthen_service_settings_ai_summary_key_hint = 2131689971;
    public static int strengthen_summary_brief_global = 2131689974;
    public static int strengthen_summary_brief_global_new = 2131689975;
    public static int the_application = 2131689988;
    /**
     * Load failure and success toasts have separate identifiers with adjacent values.
     */
    public static int toast_config_load_fail = 2131689993;
    public static int toast_config_load_success = 2131689994;
    public static int toast_save_finish = 2131689996;
    public static int view_detail = 2131690008;
    /**
     * The four withdraw_ identifiers sit at the very end with consecutive values.
     */
    public static int withdraw_not_yet = 2131690009;
    public static int withdraw_privacy_notice = 2131690010;
    public static int withdraw_privacy_title = 2131690011;
    public static int withdraw_quit = 2131690012;

    private R$string() {
    }
}
