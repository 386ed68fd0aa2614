/*
 * Maps each XML resource name to its integer ID, all beginning 0x7f12, for calls such as getXml.
 */
package com.oplus.ai.settingsui;

/** xml definitions for class com.oplus.ai.settingsui.R*/
public final class R$xml {
    private R$xml() {}
    public static int file_paths = 0x7f120000;
    /**
     * This is distinct from R$id.fragment_ai_service_platform, which holds 0x7f09011d.
     */
    public static int fragment_ai_service_platform = 0x7f120001;
    public static int fragment_ai_service_platform_with_account = 0x7f120002;
    public static int fragment_aigc_detail = 0x7f120003;
    public static int fragment_aigc_home = 0x7f120004;
    public static int fragment_offline_large_model = 0x7f120005;
    public static int network_security_config = 0x7f120006;
}
