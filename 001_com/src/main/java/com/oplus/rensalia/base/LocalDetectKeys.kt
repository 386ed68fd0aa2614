/*
 * Builds namespaced settings keys for a named local detector and for its use type.
 */
package com.oplus.rensalia.base

object LocalDetectKeys {
    @JvmStatic
    fun localDetectKey(detectName: String): String {
        return "ai::settings::local_detect::$detectName"
    }

    @JvmStatic
    fun localDetectUseTypeKey(detectName: String): String {
        return "ai::settings::local_detect::use_type::$detectName"
    }
}
