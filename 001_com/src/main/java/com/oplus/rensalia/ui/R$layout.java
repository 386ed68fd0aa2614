package com.oplus.rensalia.ui;

/**
 * Layout resource identifiers, used where a layout is inflated or set as content.
 */
public final class R$layout {
    public static int activity_personal_privacy = 2131492894;
    public static int activity_privacy = 2131492895;
    public static int activity_privacy_transparent = 2131492896;
    public static int appbar_with_divider_layout = 2131492901;
    public static int layout_withdraw_privacy = 2131493062;
    /**
     * Same name as the id field in R$id, but a different value; a layout identifier cannot stand
     * in for a view id.
     */
    public static int preference_header = 2131493126;
    public static int privacy_policy_article_body_full = 2131493137;

    private R$layout() {
    }
}
