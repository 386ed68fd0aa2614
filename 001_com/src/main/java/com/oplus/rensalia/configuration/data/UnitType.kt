/*
 * Maps unit type names such as "Engine" to enum entries that each carry a numeric id, a storage
 * directory and a file suffix. Name lookups ignore case, and a miss gives null from find or -1
 * from findId. The is* helpers test a raw type string without converting it to an entry first.
 */
package com.oplus.rensalia.configuration.data

import java.util.Locale

/**
 * value is the name matched by the lookups and id is the number findId returns; ids run 0 to 7 in
 * declaration order.
 */
enum class UnitType(val value: String, val id: Int) {
    PLUGIN("Plugin", 0),
    DETECTOR("Detector", 1),
    CLOUD("Cloud", 2),
    ENGINE("Engine", 3),
    MODEL("Model", 4),
    GROUP("Group", 5),
    OAP("OAP", 6),
    OAA("OAA", 7);

    companion object {
        /**
         * Both sides are lowercased with Locale.ROOT. A null input makes the right side null,
         * which never equals a name, so the result is null.
         */
        @JvmStatic
        fun find(v: String?) = values().firstOrNull { it.value.lowercase(Locale.ROOT) == v?.lowercase(Locale.ROOT) }

        /**
         * Returns null for GROUP and CLOUD, which have no storage directory. Every other entry
         * maps to a directory constant whose text matches its value, for example MODEL gives
         * "Model".
         */
        @JvmStatic
        fun getStorageDir(type: UnitType) = when(type) {
            PLUGIN -> PLUGIN_SAVE_DIR
            DETECTOR -> DETECTOR_SAVE_DIR
            ENGINE -> ENGINE_SAVE_DIR
            MODEL -> MODEL_SAVE_DIR
            OAP -> OAP_SAVE_DIR
            OAA -> OAA_SAVE_DIR
            GROUP,
            CLOUD -> null
        }

        /**
         * PLUGIN gives ".apk", DETECTOR and ENGINE give ".zip", and the other five entries give
         * "*".
         */
        @JvmStatic
        fun getTypeSuffix(type: UnitType) = when(type) {
            PLUGIN -> ".apk"
            DETECTOR,
            ENGINE -> ".zip"
            GROUP,
            CLOUD,
            MODEL,
            OAP,
            OAA -> "*"
        }

        fun isModel(type: String) = type.equals(MODEL.value, ignoreCase = true)
        @JvmStatic
        fun isEngine(type: String) = type.equals(ENGINE.value, ignoreCase = true)
        @JvmStatic
        fun isDetector(type: String) = type.equals(DETECTOR.value, ignoreCase = true)
        @JvmStatic
        fun isGroup(type: String) = type.equals(GROUP.value, ignoreCase = true)
        @JvmStatic
        fun isCloud(type: String) = type.equals(CLOUD.value, ignoreCase = true)

        /* Every type except Cloud and Group */
        @JvmStatic
        fun isLocalUnit(v: String) =
            v.lowercase(Locale.ROOT) != CLOUD.value.lowercase(Locale.ROOT)
                    && v.lowercase(Locale.ROOT) != GROUP.value.lowercase(Locale.ROOT)

        /* Every type except Cloud, Engine and Group */
        @JvmStatic
        fun isAtomLocalUnit(v: String) =
            v.lowercase(Locale.ROOT) != CLOUD.value.lowercase(Locale.ROOT)
                    && v.lowercase(Locale.ROOT) != ENGINE.value.lowercase(Locale.ROOT)
                    && v.lowercase(Locale.ROOT) != GROUP.value.lowercase(Locale.ROOT)

        @JvmStatic
        fun isPlugin(type: String) = type.equals(PLUGIN.value, ignoreCase = true)
        @JvmStatic
        fun isOap(type: String) = type.equals(OAP.value, ignoreCase = true)
        @JvmStatic
        fun isOaa(type: String) = type.equals(OAA.value, ignoreCase = true)
        /**
         * equals with ignoreCase returns false for a null v, so null falls through to -1. For
         * example, "oap" gives 6.
         */
        @JvmStatic
        fun findId(v: String?) = values().firstOrNull { it.value.equals(v, ignoreCase = true) }?.id ?: -1
        /**
         * True exactly when find returns an entry, so the match ignores case.
         */
        @JvmStatic
        fun contains(v: String?) = find(v) != null
    }
}
