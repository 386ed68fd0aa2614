package com.oplus.rensalia.plugin.scan;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static final int agree_download = 2130771968;

        public static final int ali = 2130771969;

        public static final int calendar = 2130771970;

        public static final int connect = 2130771971;

        public static final int dialog_text_title = 2130771972;

        public static final int dialog_tool_copy = 2130771973;

        public static final int dialog_tool_copy_all = 2130771974;

        public static final int dialog_tool_search = 2130771975;

        public static final int email = 2130771976;

        public static final int evil_class_five = 2130771977;

        public static final int evil_class_four = 2130771978;

        public static final int evil_class_one = 2130771979;

        public static final int evil_class_seven = 2130771980;

        public static final int evil_class_six = 2130771981;

        public static final int evil_class_three = 2130771982;

        public static final int evil_class_two = 2130771983;

        public static final int fido = 2130771984;

        public static final int geo = 2130771985;

        public static final int jingdong = 2130771986;

        public static final int meituan = 2130771987;

        public static final int need_install_ali = 2130771988;

        public static final int need_install_dy = 2130771989;

        public static final int need_install_tb = 2130771990;

        public static final int need_install_wx = 2130771991;

        public static final int open = 2130771992;

        public static final int opening_please_wait = 2130771993;

        public static final int payment = 2130771994;

        public static final int pinduoduo = 2130771995;

        public static final int qq = 2130771996;

        public static final int safety_monitoring_tips = 2130771997;

        public static final int sms = 2130771998;

        public static final int taobao = 2130771999;

        public static final int tel = 2130772000;

        public static final int tiktok = 2130772001;

        public static final int toast_copy_msg = 2130772002;

        public static final int wallet = 2130772003;

        public static final int wechat = 2130772004;

        public static final int wifi_tip = 2130772005;
    }
}
