/*
 * Holds int identifiers for five string resources whose names start with size_unit, in a class
 * that cannot be instantiated.
 */
package com.oplus.ai.ui.base;

public final class R$string {
    public static int size_unit_bit = 0x7f0f01e8;
    public static int size_unit_byte = 0x7f0f01e9;
    public static int size_unit_g_byte = 0x7f0f01ea;
    public static int size_unit_k_byte = 0x7f0f01eb;
    public static int size_unit_m_byte = 0x7f0f01ec;

    private R$string() {
    }
}
