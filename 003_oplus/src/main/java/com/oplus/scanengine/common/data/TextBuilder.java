/*
 * Starts a StringBuilder that already holds text, ready for chained appends.
 */
package com.oplus.scanengine.common.data;

public final class TextBuilder {
    public static StringBuilder newBuilderWith(String text){
        return new StringBuilder().append(text);
    }
}
