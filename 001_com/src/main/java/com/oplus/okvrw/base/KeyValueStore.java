/*
 * Contract for a string-keyed store. Reads are typed and return the caller's default when there is
 * no value, writes report success as a boolean, and there are also removal, clearing, counting and
 * key listing.
 */
package com.oplus.okvrw.base;

import java.util.List;
import java.util.Set;

public interface KeyValueStore {
    boolean checkKey(int i, String key);

    void clear();

    long count();

    boolean getBoolean(String key, boolean defValue);

    float getFloat(String key, float defValue);

    int getInt(String key, int defValue);

    long getLong(String key, long defValue);

    String getString(String key, String defValue);

    Set<String> getStringSet(String key, Set<String> defValue);

    List<String> keys();

    boolean putBoolean(String key, boolean value);

    boolean putLong(String key, long value);

    boolean putString(String key, String value);

    boolean putStringSet(String key, Set<String> value);

    void remove(String key);
}
