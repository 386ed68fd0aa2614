/*
 * Holds int identifiers for colour resources as public static fields, one per name; the private
 * constructor stops instances being created.
 */
package com.oplus.ai.ui.base;

public final class R$color {
    public static int black = 0x7f06009d;
    public static int purple_200 = 0x7f06076b;
    public static int purple_500 = 0x7f06076c;
    public static int purple_700 = 0x7f06076d;
    public static int teal_200 = 0x7f0607a0;
    public static int teal_700 = 0x7f0607a1;
    public static int white = 0x7f0607ab;

    private R$color() {
    }
}
