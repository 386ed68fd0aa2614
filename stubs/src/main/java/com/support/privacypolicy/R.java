/*
 * Stand-in for the vendor widget library's resource class com.support.privacypolicy.R, which no registry
 * serves: the ids of the resources the program names, which 001_com/src/main/res defines under the
 * same names with these ids (values/public_support.xml).
 */
package com.support.privacypolicy;

public final class R {
    private R() {
    }

    public static final class layout {
        private layout() {
        }

        public static final int coui_component_privacy_policy_article_heading = 0x7f0c0f01;
        public static final int coui_component_privacy_policy_section_heading = 0x7f0c0f02;
        public static final int coui_component_privacy_policy_article_body = 0x7f0c0f03;
    }

    public static final class dimen {
        private dimen() {
        }

        public static final int coui_component_privacy_policy_title_padding = 0x7f070f04;
        public static final int coui_component_privacy_policy_title_margin_top = 0x7f070f05;
        public static final int coui_component_privacy_policy_small_title_margin_top = 0x7f070f07;
        public static final int coui_component_privacy_policy_table_margin_vertical = 0x7f070f08;
        public static final int coui_component_privacy_policy_body_margin_top = 0x7f070f09;
        public static final int coui_component_privacy_policy_section_margin_top = 0x7f070f0a;
        public static final int coui_component_privacy_policy_section_margin_top_0 = 0x7f070f0b;
        public static final int coui_component_privacy_policy_content_margin_side = 0x7f070f0c;
    }
}
