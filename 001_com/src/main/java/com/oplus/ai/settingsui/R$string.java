/*
 * Maps each string resource name to its integer ID. The text itself is chosen from the resources
 * for the device's current locale when code passes the ID to getString or to a setter such as
 * TextView.setText(int). All IDs begin 0x7f0f and rise in declaration order, from 0x7f0f001c to
 * 0x7f0f021d. Because every field has the same int type, one field serves every translation, but
 * passing the wrong field shows a different message with no compile error.
 */
package com.oplus.ai.settingsui;

/** string definitions for class com.oplus.ai.settingsui.R*/
public final class R$string {
    /**
     * The constructor is private, so no code outside the class can build an instance; the class
     * only holds static fields.
     */
    private R$string() {}
    /**
     * The four rensalia_ entries, 0x7f0f001c to 0x7f0f001f, come before app_name in ID order
     * although they sort after it by name. Lookups go by field, so this order has no effect on
     * code.
     */
    public static int rensalia_boot_permission_statement = 0x7f0f001c;
    public static int rensalia_boot_statement_global = 0x7f0f001d;
    public static int rensalia_entry_sub_title = 0x7f0f001e;
    public static int rensalia_personal_privacy_link = 0x7f0f001f;
    /**
     * Passing this int where text is expected, as in string concatenation, gives the decimal
     * digits of 0x7f0f0021, not the app's name. TextView.setText(int) and getString resolve the
     * ID, while setText(String.valueOf(app_name)) would not.
     */
    public static int app_name = 0x7f0f0021;
    public static int b = 0x7f0f0024;
    public static int bad_internet = 0x7f0f0025;
    /**
     * btn_cancel, btn_cancel_install and cancel are three separate IDs, 0x7f0f0029, 0x7f0f002a and
     * 0x7f0f0040. Changing one button's text means changing only the field that button's code
     * reads.
     */
    public static int btn_cancel = 0x7f0f0029;
    public static int btn_cancel_install = 0x7f0f002a;
    public static int btn_continue = 0x7f0f002b;
    public static int btn_delete = 0x7f0f002c;
    public static int btn_download = 0x7f0f002d;
    public static int btn_install = 0x7f0f002e;
    public static int btn_pause = 0x7f0f002f;
    public static int btn_uninstall = 0x7f0f0030;
    public static int btn_update = 0x7f0f0031;
    public static int button_retry = 0x7f0f0035;
    public static int cancel = 0x7f0f0040;
    public static int collect_info_list = 0x7f0f0046;
    /**
     * The title and content of one dialog are separate IDs. Code that builds the dialog must pass
     * dialog_check_update_title and this field to their own slots, because nothing here ties them
     * together.
     */
    public static int dialog_check_update_content = 0x7f0f0074;
    public static int dialog_check_update_title = 0x7f0f0075;
    public static int dialog_delete_content = 0x7f0f0076;
    public static int dialog_delete_title = 0x7f0f0077;
    /**
     * The plain, with_tips and with_tips_cellular forms of this message are three separate IDs,
     * 0x7f0f0078 to 0x7f0f007a. The calling code chooses which one appears, not the resources.
     */
    public static int dialog_download_aigc_content = 0x7f0f0078;
    public static int dialog_download_aigc_content_with_tips = 0x7f0f0079;
    public static int dialog_download_aigc_content_with_tips_cellular = 0x7f0f007a;
    public static int dialog_download_aigc_title = 0x7f0f007b;
    public static int dialog_function_offline_button = 0x7f0f007c;
    public static int dialog_function_offline_message = 0x7f0f007d;
    public static int dialog_function_offline_title = 0x7f0f007e;
    public static int dialog_guide_loading = 0x7f0f007f;
    public static int dialog_local_aigc_always_use = 0x7f0f0080;
    public static int dialog_local_aigc_no_network_use_new = 0x7f0f0082;
    public static int dialog_local_aigc_no_use = 0x7f0f0083;
    public static int dialog_local_aigc_use_habit = 0x7f0f0084;
    public static int dialog_plugin_check_update_content = 0x7f0f0086;
    public static int dialog_plugin_check_update_content_cellular = 0x7f0f0087;
    public static int dialog_plugin_check_update_title = 0x7f0f0088;
    public static int dialog_plugin_download_title = 0x7f0f0089;
    public static int dialog_summary_message = 0x7f0f008a;
    public static int dialog_summary_title = 0x7f0f008b;
    public static int downloads_dialog_msg_need_wifi_for_size = 0x7f0f0090;
    public static int gb = 0x7f0f0098;
    public static int guide_activity_boot_agree = 0x7f0f009c;
    public static int guide_activity_boot_back = 0x7f0f009d;
    public static int guide_activity_boot_skip = 0x7f0f009e;
    public static int guide_activity_boot_subtitle_album = 0x7f0f009f;
    public static int guide_activity_boot_subtitle_all = 0x7f0f00a0;
    public static int guide_activity_boot_subtitle_article = 0x7f0f00a1;
    public static int guide_activity_boot_subtitle_breeno = 0x7f0f00a2;
    public static int guide_activity_boot_subtitle_call = 0x7f0f00a3;
    /**
     * The _new forms, such as guide_activity_boot_title_album_new at 0x7f0f00a5, are separate
     * resources kept beside the older names. Moving a screen to them means changing the field it
     * reads, and both stay defined.
     */
    public static int guide_activity_boot_title_album = 0x7f0f00a4;
    public static int guide_activity_boot_title_album_new = 0x7f0f00a5;
    public static int guide_activity_boot_title_article = 0x7f0f00a6;
    public static int guide_activity_boot_title_article_new = 0x7f0f00a7;
    public static int guide_activity_boot_title_breeno = 0x7f0f00a8;
    public static int guide_activity_boot_title_call = 0x7f0f00a9;
    public static int guide_activity_boot_title_call_new = 0x7f0f00aa;
    public static int guide_activity_boot_title_card_auto_fill = 0x7f0f00ab;
    public static int guide_activity_boot_title_card_auto_fill_description = 0x7f0f00ac;
    public static int guide_activity_boot_title_image_recognition = 0x7f0f00ad;
    public static int guide_activity_boot_title_image_recognition_description = 0x7f0f00ae;
    public static int guide_activity_boot_title_smart_voice = 0x7f0f00af;
    public static int guide_activity_boot_title_smart_voice_description = 0x7f0f00b0;
    public static int guide_activity_boot_title_voice_scribe = 0x7f0f00b1;
    public static int guide_activity_setting_no_network = 0x7f0f00b2;
    public static int guide_activity_setting_post_notification = 0x7f0f00b3;
    public static int guide_activity_setting_send_message = 0x7f0f00b4;
    public static int guide_activity_setting_signup_button = 0x7f0f00b5;
    public static int guide_activity_setting_signup_finish = 0x7f0f00b6;
    public static int guide_activity_setting_signup_label = 0x7f0f00b7;
    public static int guide_activity_setting_signup_over = 0x7f0f00b8;
    public static int kb = 0x7f0f00c0;
    public static int llm_entrance_sub_title = 0x7f0f00cd;
    public static int llm_entrance_title = 0x7f0f00ce;
    public static int mb = 0x7f0f00f3;
    public static int more = 0x7f0f00f8;
    public static int notice_plugin_download_fail_tips = 0x7f0f0123;
    public static int notice_plugin_download_success_tips = 0x7f0f0124;
    public static int notice_plugin_downloading_tips = 0x7f0f0125;
    public static int notice_plugin_install_fail_tips = 0x7f0f0126;
    public static int notification_aigc_downloading = 0x7f0f0128;
    public static int offline_desc_ai_remove = 0x7f0f012d;
    public static int offline_desc_ai_search = 0x7f0f012e;
    public static int offline_desc_fill_light = 0x7f0f012f;
    public static int offline_desc_smart_fill = 0x7f0f0130;
    public static int offline_desc_voice_scribe = 0x7f0f0131;
    /**
     * The alvm and avl groups each have four matching entries: downloaded, downloading, file_size
     * and remain_file_size. Their IDs run 0x7f0f0132 to 0x7f0f0135 and 0x7f0f0136 to 0x7f0f0139.
     * Adding a state to one group without the other leaves that group with no text for it.
     */
    public static int offline_large_model_alvm_name_downloaded = 0x7f0f0132;
    public static int offline_large_model_alvm_name_downloading = 0x7f0f0133;
    public static int offline_large_model_alvm_name_file_size = 0x7f0f0134;
    public static int offline_large_model_alvm_name_remain_file_size = 0x7f0f0135;
    public static int offline_large_model_avl_name_downloaded = 0x7f0f0136;
    public static int offline_large_model_avl_name_downloading = 0x7f0f0137;
    public static int offline_large_model_avl_name_file_size = 0x7f0f0138;
    public static int offline_large_model_avl_name_remain_file_size = 0x7f0f0139;
    public static int offline_large_model_back_download_tips = 0x7f0f013a;
    public static int offline_large_model_cancel_install_dialog_message = 0x7f0f013b;
    public static int offline_large_model_cancel_install_dialog_title = 0x7f0f013c;
    public static int offline_large_model_download_fail_message = 0x7f0f013d;
    public static int offline_large_model_download_fail_notice_message = 0x7f0f013e;
    public static int offline_large_model_download_manage_title = 0x7f0f013f;
    public static int offline_large_model_has_update = 0x7f0f0140;
    public static int offline_large_model_install_dialog_title_cellular = 0x7f0f0141;
    public static int offline_large_model_install_fail_message = 0x7f0f0143;
    public static int offline_large_model_install_fail_notice_message = 0x7f0f0144;
    public static int offline_large_model_multimodal_group = 0x7f0f0145;
    public static int offline_large_model_title = 0x7f0f0146;
    public static int offline_large_model_top_tips = 0x7f0f0147;
    public static int offline_large_model_uninstall_dialog_message = 0x7f0f0148;
    public static int offline_large_model_uninstall_dialog_title = 0x7f0f0149;
    public static int offline_large_model_uninstall_when_update_tips = 0x7f0f014a;
    public static int offline_large_model_update_dialog_title_cellular = 0x7f0f014b;
    public static int offline_large_model_update_dialog_title_default = 0x7f0f014c;
    /**
     * Four update-failure entries, update_fail, update_fail_abort and their _to_retry forms, run
     * 0x7f0f014d to 0x7f0f0150. The calling code picks the abort or retry text and must pass the
     * field for the case it hit.
     */
    public static int offline_large_model_update_fail = 0x7f0f014d;
    public static int offline_large_model_update_fail_abort = 0x7f0f014e;
    public static int offline_large_model_update_fail_abort_to_retry = 0x7f0f014f;
    public static int offline_large_model_update_fail_to_retry = 0x7f0f0150;
    public static int offline_large_model_update_size = 0x7f0f0151;
    public static int offline_large_model_update_size_download_success = 0x7f0f0152;
    public static int offline_large_model_update_size_downloading = 0x7f0f0153;
    public static int offline_large_model_use_type_title = 0x7f0f0154;
    public static int offline_large_model_visual_group = 0x7f0f0155;
    /**
     * vl and vl_nano each have download_abort, download_success and install_faile entries, at
     * 0x7f0f0156 to 0x7f0f0158 and 0x7f0f0159 to 0x7f0f015b. Code that reports a result for one of
     * them must take the trio that matches it.
     */
    public static int offline_large_model_vl_download_abort = 0x7f0f0156;
    public static int offline_large_model_vl_download_success = 0x7f0f0157;
    public static int offline_large_model_vl_install_faile = 0x7f0f0158;
    public static int offline_large_model_vl_nano_download_abort = 0x7f0f0159;
    public static int offline_large_model_vl_nano_download_success = 0x7f0f015a;
    public static int offline_large_model_vl_nano_install_faile = 0x7f0f015b;
    /**
     * Each offline_title_ entry has an offline_desc_ entry with the same suffix, at 0x7f0f012d to
     * 0x7f0f0131. The suffixes match R$drawable names such as icon_ai_remove, but the link is by
     * name only, so callers must keep the pairs in step.
     */
    public static int offline_title_ai_remove = 0x7f0f015c;
    public static int offline_title_ai_search = 0x7f0f015d;
    public static int offline_title_fill_light = 0x7f0f015e;
    public static int offline_title_smart_fill = 0x7f0f015f;
    public static int offline_title_voice_scribe = 0x7f0f0160;
    public static int open = 0x7f0f0165;
    public static int personal_block_head = 0x7f0f0171;
    public static int personal_block_info_collect = 0x7f0f0172;
    public static int personal_privacy_title = 0x7f0f0173;
    public static int privacy_button_agree = 0x7f0f01a0;
    public static int privacy_button_config_loading = 0x7f0f01a1;
    public static int privacy_button_not_agree = 0x7f0f01a2;
    public static int privacy_content = 0x7f0f01a4;
    public static int privacy_content_simple = 0x7f0f01a5;
    public static int privacy_protocol_statement = 0x7f0f01ab;
    public static int privacy_settings_ai_summary_summary_brief_new = 0x7f0f01ac;
    public static int privacy_settings_ai_summary_summary_full_content = 0x7f0f01ad;
    /**
     * The _s and _t path strings are separate IDs, and the calling code chooses between them.
     * Adding another form needs both a new entry and code that selects it.
     */
    public static int privacy_settings_ai_summary_switch_path_s = 0x7f0f01ae;
    public static int privacy_settings_ai_summary_switch_path_t = 0x7f0f01af;
    public static int privacy_settings_ai_summary_title = 0x7f0f01b0;
    public static int privacy_settings_summary_brief_new = 0x7f0f01b1;
    public static int privacy_settings_summary_close_content = 0x7f0f01b2;
    public static int privacy_settings_switch_path_s = 0x7f0f01b3;
    public static int privacy_settings_switch_path_t = 0x7f0f01b4;
    public static int privacy_settings_title = 0x7f0f01b5;
    public static int privacy_title = 0x7f0f01b6;
    /**
     * Although the name mentions a date, this is an int resource ID. The date text comes from the
     * resources through getString, and comparing this field with a date value has no meaning.
     */
    public static int privacy_upgrade_date = 0x7f0f01b8;
    public static int privacy_upgrade_date_model = 0x7f0f01b9;
    public static int queue_success = 0x7f0f01bb;
    public static int queue_success_complete = 0x7f0f01bc;
    public static int queue_success_description = 0x7f0f01bd;
    public static int queue_success_description_remover = 0x7f0f01be;
    public static int recommend_subtitle = 0x7f0f01c3;
    public static int recommend_subtitle_offline = 0x7f0f01c4;
    public static int recommend_title = 0x7f0f01c5;
    public static int recommend_title_offline = 0x7f0f01c6;
    public static int settings_ai_service_platform_open_source_title = 0x7f0f01d2;
    public static int settings_ai_service_platform_plugin_update_check_title = 0x7f0f01d3;
    public static int settings_ai_service_platform_privacy_title = 0x7f0f01d4;
    public static int settings_ai_service_platform_title = 0x7f0f01d5;
    public static int settings_ai_service_platform_wlan_auto_update_content = 0x7f0f01d6;
    public static int settings_ai_service_platform_wlan_auto_update_content_new = 0x7f0f01d7;
    public static int settings_ai_service_platform_wlan_auto_update_title = 0x7f0f01d8;
    public static int settings_local_aigc_download_switch = 0x7f0f01d9;
    public static int settings_local_aigc_file = 0x7f0f01da;
    public static int settings_local_aigc_file_check_tip = 0x7f0f01db;
    public static int settings_local_aigc_file_size = 0x7f0f01dc;
    public static int settings_local_aigc_file_updated_tip = 0x7f0f01dd;
    public static int settings_local_aigc_review_pass_tip = 0x7f0f01de;
    public static int settings_local_aigc_summary_call_summary = 0x7f0f01df;
    public static int settings_local_aigc_summary_sdinpainting = 0x7f0f01e0;
    public static int settings_local_aigc_switch_summary = 0x7f0f01e1;
    public static int settings_local_aigc_switch_title = 0x7f0f01e2;
    public static int settings_local_aigc_title = 0x7f0f01e3;
    public static int settings_local_aigc_title_call_summary = 0x7f0f01e4;
    public static int settings_local_aigc_title_sdinpainting = 0x7f0f01e5;
    public static int settings_search_ui_ai = 0x7f0f01e6;
    public static int settings_search_ui_breeno_ai = 0x7f0f01e7;
    public static int strengthen_content_close_global = 0x7f0f01ee;
    public static int strengthen_path_14_1 = 0x7f0f01ef;
    public static int strengthen_path_s = 0x7f0f01f0;
    public static int strengthen_path_t = 0x7f0f01f1;
    public static int strengthen_service_ai_summary_switch_key = 0x7f0f01f2;
    public static int strengthen_service_settings_ai_summary_key_hint = 0x7f0f01f3;
    public static int strengthen_service_settings_key_hint = 0x7f0f01f4;
    /**
     * Despite the key suffix, this field holds a resource ID. Code that needs the key text, for
     * example for a settings lookup, must first resolve it with getString, or it would use the
     * ID's digits.
     */
    public static int strengthen_service_switch_key = 0x7f0f01f5;
    public static int strengthen_summary_brief_global = 0x7f0f01f6;
    public static int strengthen_summary_brief_global_new = 0x7f0f01f7;
    public static int tip_installing = 0x7f0f0205;
    public static int title_account = 0x7f0f0206;
    public static int title_account_settings = 0x7f0f0207;
    /**
     * Toast.makeText accepts either an int ID like this one or a CharSequence. The int overload
     * resolves the text itself, so passing the ID there needs no getString call.
     */
    public static int toast_account_error_try_again = 0x7f0f0208;
    public static int toast_config_load_fail = 0x7f0f0209;
    public static int toast_config_load_success = 0x7f0f020a;
    public static int toast_network_error_try_again = 0x7f0f020b;
    public static int toast_save_finish = 0x7f0f020c;
    public static int updating_tips = 0x7f0f0214;
    /**
     * The name says format, but the field is only an ID. If the text holds specifiers such as %s,
     * Context.getString(int, Object...) fills them by String.format rules, while getString(int)
     * returns them unfilled.
     */
    public static int upgrade_version_format = 0x7f0f0215;
    public static int view_detail = 0x7f0f0218;
    public static int withdraw_not_yet = 0x7f0f0219;
    public static int withdraw_privacy_notice = 0x7f0f021a;
    public static int withdraw_privacy_title = 0x7f0f021b;
    public static int withdraw_quit = 0x7f0f021c;
    /**
     * This is a separate ID from settings_ai_service_platform_wlan_auto_update_title at
     * 0x7f0f01d8. The two entries may hold different text, so screens that should match must read
     * the same field.
     */
    public static int wlan_auto_download_and_update_title = 0x7f0f021d;
}
