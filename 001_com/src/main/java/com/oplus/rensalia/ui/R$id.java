package com.oplus.rensalia.ui;

/**
 * View id resource identifiers. Because the fields are static but not final, they are not
 * compile-time constants and cannot serve as switch case labels, so callers must compare them with
 * if statements.
 */
public final class R$id {
    public static int appBarLayout = 2131296342;
    public static int btn_privacy_confirm = 2131296373;
    public static int divider_line = 2131296493;
    public static int fragment_container = 2131296544;
    public static int include_app_bar = 2131296578;
    public static int layout_privacy_container = 2131296608;
    public static int policy_view = 2131296754;
    /**
     * Shares its name with a field in R$layout but holds a different value, so the enclosing class
     * decides which resource is meant.
     */
    public static int preference_header = 2131296767;
    public static int preference_highlighted = 2131296768;
    public static int root = 2131296797;
    public static int scrollview = 2131296819;
    public static int toolbar = 2131296956;
    public static int txt_content = 2131296979;
    public static int txt_link = 2131296982;
    public static int txt_privacy_exit = 2131296983;

    private R$id() {
    }
}
