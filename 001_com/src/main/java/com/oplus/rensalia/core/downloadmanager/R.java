package com.oplus.rensalia.core.downloadmanager;

public final class R {
    private R() {
    }

    public static final class string {
        public static int btn_cancel = 2131689513;
        public static int button_download_and_update = 2131689522;
        public static int button_install = 2131689523;
        public static int button_knew = 2131689524;
        public static int button_retry = 2131689525;
        public static int button_setting = 2131689526;
        public static int download_background = 2131689612;
        public static int download_plugin_complete = 2131689613;
        public static int downloading_plugin = 2131689614;
        public static int downloading_splice_title = 2131689615;
        public static int found_plugin_update = 2131689623;
        public static int install_background = 2131689659;
        public static int install_plugin_progress_dialog_title = 2131689660;
        public static int insufficient_storage_space = 2131689661;
        public static int large_model_download_failed_notice = 2131689668;
        public static int large_model_download_failed_retry = 2131689669;
        public static int large_model_install_dialog_title = 2131689670;
        public static int large_model_install_dialog_title_default = 2131689671;
        public static int large_model_install_failed_notice = 2131689672;
        public static int large_model_install_failed_retry = 2131689673;
        public static int large_model_install_progress_dialog_title = 2131689674;
        public static int large_model_install_progress_dialog_title_default = 2131689675;
        public static int large_model_update_dialog_title_default = 2131689676;
        public static int net_error_check = 2131689759;
        public static int notice_downloading = 2131689761;
        public static int notice_mobile_net = 2131689762;
        public static int notice_updating = 2131689767;
        public static int notification_large_model_download_installing = 2131689769;
        public static int notification_large_model_download_success_content = 2131689770;
        public static int notification_large_model_downloading_content = 2131689771;
        public static int notification_use_for = 2131689772;
        public static int offline_large_model_install_dialog_title_cellular = 2131689793;
        public static int offline_large_model_install_dialog_title_default = 2131689794;
        public static int offline_large_model_multimodal_group = 2131689797;
        public static int offline_large_model_title = 2131689798;
        public static int offline_large_model_update_dialog_title_cellular = 2131689803;
        public static int offline_large_model_update_dialog_title_default = 2131689804;
        public static int offline_large_model_visual_group = 2131689813;
        public static int plugin_download_failed_retry = 2131689846;
        public static int plugin_install_dialog_title = 2131689847;
        public static int plugin_install_failed_retry = 2131689848;
        public static int plugin_update_complete = 2131689849;
        public static int plugin_update_dialog_title = 2131689850;
        public static int prepare_download_plugin = 2131689887;
        public static int progress_need_notification_permission = 2131689914;
        public static int release_storage = 2131689929;
        public static int release_storage_retry = 2131689930;
        public static int release_storage_retry_new = 2131689931;
        public static int service_platform_running_background = 2131689933;
        public static int service_platform_running_background_new = 2131689934;
        public static int settings_ai_service_install_plugin = 2131689935;
        public static int settings_ai_service_need_plugin = 2131689936;
        public static int settings_ai_service_need_update_plugin = 2131689937;
        public static int settings_ai_service_platform_wlan_auto_update_title = 2131689944;
        public static int updating_plugin = 2131690003;

        private string() {
        }
    }

    public static final class plurals {
        public static int download_file_size_time_minute = 2131558400;
        public static int download_file_size_time_minute_new = 2131558401;
        public static int download_file_size_time_second = 2131558402;
        public static int download_file_size_time_second_new = 2131558403;
        public static int large_model_install_dialog_msg_minutes = 2131558404;
        public static int large_model_install_dialog_msg_minutes_mobile_net = 2131558405;
        public static int large_model_install_dialog_msg_second = 2131558406;
        public static int large_model_install_dialog_msg_second_mobile_net_v2 = 2131558407;
        public static int large_model_install_self_dialog_msg_minutes = 2131558408;
        public static int large_model_install_self_dialog_msg_minutes_mobile_net = 2131558409;
        public static int large_model_install_self_dialog_msg_second = 2131558410;
        public static int large_model_install_self_dialog_msg_second_mobile_net = 2131558411;
        public static int large_model_update_dialog_msg_minutes = 2131558412;
        public static int large_model_update_dialog_msg_minutes_mobile_net = 2131558413;
        public static int large_model_update_dialog_msg_second = 2131558414;
        public static int large_model_update_dialog_msg_second_mobile_net = 2131558415;
        public static int plugin_install_dialog_msg_minutes = 2131558417;
        public static int plugin_install_dialog_msg_minutes_mobile_net = 2131558418;
        public static int plugin_install_dialog_msg_second = 2131558419;
        public static int plugin_install_dialog_msg_second_mobile_net_v2 = 2131558420;
        public static int plugin_update_dialog_msg_minutes = 2131558421;
        public static int plugin_update_dialog_msg_minutes_mobile_net = 2131558422;
        public static int plugin_update_dialog_msg_second = 2131558423;
        public static int plugin_update_dialog_msg_second_mobile_net_v2 = 2131558424;

        private plurals() {
        }
    }

    public static final class id {
        public static int cancel = 2131296380;
        public static int pb_progress = 2131296746;
        public static int title = 2131296950;

        private id() {
        }
    }

    public static final class layout {
        public static int expand_layout_notify_progress = 2131493047;
        public static int expand_layout_notify_result = 2131493048;
        public static int layout_notify_progress = 2131493058;
        public static int layout_notify_result = 2131493059;

        private layout() {
        }
    }

    public static final class drawable {
        public static int app_icon = 2131231235;
        public static int notify_btn_background = 2131231551;
        public static int notify_progressbar_bg = 2131231553;

        private drawable() {
        }
    }

    public static final class color {
        public static int green_fifth_high_light = 2131101051;
        public static int green_fifth_light = 2131101052;
        public static int notify_btn_background_color = 2131101532;
        public static int notify_btn_text_color = 2131101533;
        public static int notify_progress_bar_color = 2131101534;
        public static int notify_progress_bg_color = 2131101535;
        public static int notify_text_color = 2131101536;
        public static int notify_text_light_color = 2131101537;

        private color() {
        }
    }
}
