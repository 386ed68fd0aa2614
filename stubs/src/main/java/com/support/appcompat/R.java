/*
 * Stand-in for the vendor widget library's resource class com.support.appcompat.R, which no registry
 * serves: the ids of the resources the program names, which 001_com/src/main/res defines under the
 * same names with these ids (values/public_support.xml).
 */
package com.support.appcompat;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static final int couiColorPrimary = 0x7f040f00;
        public static final int couiColorSecondNeutral = 0x7f040f01;
        public static final int couiColorPrimaryText = 0x7f040f02;
        public static final int couiColorContainerThemeHalftone = 0x7f040f03;
        public static final int couiColorLabelTheme = 0x7f040f04;
        public static final int couiColorBackgroundWithCard = 0x7f040f05;
        public static final int couiColorLink = 0x7f040f06;
    }

    public static final class color {
        private color() {
        }

        public static final int coui_color_error = 0x7f060f00;
        public static final int coui_color_label_secondary = 0x7f060f01;
        public static final int coui_color_container8 = 0x7f060f02;
        public static final int coui_color_container_theme_halftone_blue = 0x7f060f03;
        public static final int coui_color_disabled_neutral = 0x7f060f04;
        public static final int coui_color_label_on_color = 0x7f060f05;
        public static final int coui_color_label_theme_blue = 0x7f060f06;
        public static final int coui_color_label_theme_red = 0x7f060f07;
        public static final int coui_color_secondary_red = 0x7f060f08;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int coui_back_arrow = 0x7f080f00;
    }

    public static final class anim {
        private anim() {
        }

        public static final int coui_close_slide_exit = 0x7f020f00;
    }

    public static final class style {
        private style() {
        }

        public static final int Theme_COUI_Main = 0x7f100f00;
    }
}
