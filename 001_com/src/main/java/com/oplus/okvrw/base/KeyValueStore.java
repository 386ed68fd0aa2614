package com.oplus.okvrw.base;

import java.util.List;
import java.util.Set;

/**
 * String-keyed store; each typed getter takes a fallback of the same type as its second argument.
 */
public interface KeyValueStore {
    boolean checkKey(int i, String str);

    void clear();

    long count();

    boolean getBoolean(String str, boolean z);

    float getFloat(String str, float f);

    int getInt(String str, int i);

    long getLong(String str, long j);

    String getString(String str, String str2);

    Set<String> getStringSet(String str, Set<String> set);

    List<String> keys();

    boolean putBoolean(String str, boolean z);

    boolean putLong(String str, long j);

    boolean putString(String str, String str2);

    boolean putStringSet(String str, Set<String> set);

    void remove(String str);
}
