/*
 * Maps each drawable resource name to its integer ID, for calls such as setImageResource or
 * getDrawable that load the image; all IDs here begin 0x7f08.
 */
package com.oplus.ai.settingsui;

/** drawable definitions for class com.oplus.ai.settingsui.R*/
public final class R$drawable {
    private R$drawable() {}
    public static int app_icon = 0x7f080203;
    public static int back_icon = 0x7f080206;
    public static int bg_btn_blue = 0x7f080207;
    public static int bg_btn_gray = 0x7f080208;
    public static int boot_guide_top = 0x7f080209;
    /**
     * drawable_ai_remove and icon_ai_remove are distinct resources with distinct IDs, 0x7f0802e9
     * and 0x7f08030e. This class does not link them, so the calling code decides which one to use.
     */
    public static int drawable_ai_remove = 0x7f0802e9;
    public static int drawable_ai_search = 0x7f0802ea;
    public static int drawable_fill_light = 0x7f0802eb;
    public static int drawable_smart_fill = 0x7f0802ec;
    public static int drawable_voice_scribe = 0x7f0802ed;
    public static int guide_icon_article = 0x7f0802ee;
    public static int guide_icon_breeno = 0x7f0802ef;
    public static int guide_icon_call = 0x7f0802f0;
    public static int guide_icon_magic = 0x7f0802f1;
    public static int icon_ai_remove = 0x7f08030e;
    public static int icon_ai_search = 0x7f08030f;
    public static int icon_aigc_save = 0x7f080310;
    public static int icon_fill_light = 0x7f080311;
    public static int icon_queue_success = 0x7f080312;
    public static int icon_smart_fill = 0x7f080313;
    public static int icon_voice_scribe = 0x7f080314;
}
