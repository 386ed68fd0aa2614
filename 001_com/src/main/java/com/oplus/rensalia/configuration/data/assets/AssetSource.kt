/*
 * Maps the source string of an asset to a fixed enum, and each constant carries its string back as
 * value.
 */
package com.oplus.rensalia.configuration.data.assets

private const val VALUE_APK = "apk"
private const val VALUE_OS = "os"
private const val VALUE_DATA = "data"
private const val VALUE_OSOAP2 = "osoap2"
private const val VALUE_UNKNOWN = "unknown"

enum class AssetSource(val value: String) {
    UNKNOWN(VALUE_UNKNOWN),
    APK(VALUE_APK),
    OS(VALUE_OS),
    DATA(VALUE_DATA),
    OSOAP2(VALUE_OSOAP2);

    companion object {
        /**
         * Matching is exact and case-sensitive, so "APK" or any unlisted text gives UNKNOWN.
         */
        fun fromValue(value: String): AssetSource {
            return when(value) {
                VALUE_APK -> APK
                VALUE_OS -> OS
                VALUE_DATA -> DATA
                VALUE_OSOAP2 -> OSOAP2
                else -> UNKNOWN
            }
        }
    }
}
