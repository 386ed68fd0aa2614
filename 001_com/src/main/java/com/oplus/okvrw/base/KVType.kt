/*
 * Names the five storage engines; isDataStore and isSP each pair a plain type with its C_ variant.
 */
package com.oplus.okvrw.base

enum class KVType {

    DATA_STORE,

    C_DATA_STORE,

    MMKV,

    SHARED_PREFERENCES,

    C_SHARED_PREFERENCES;

    val isDataStore get() = this == DATA_STORE || this == C_DATA_STORE
    val isSP get() = this == SHARED_PREFERENCES || this == C_SHARED_PREFERENCES
}
