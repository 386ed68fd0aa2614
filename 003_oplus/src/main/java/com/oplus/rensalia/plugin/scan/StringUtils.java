/*
 * Appends an integer to a prefix: concat("ext", 3) gives "ext3".
 */
package com.oplus.rensalia.plugin.scan;

public final class StringUtils {
    public static String concat(String prefix, int extCount) {
        return prefix + extCount;
    }
}
