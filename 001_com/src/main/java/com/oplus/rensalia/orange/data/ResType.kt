/*
 * Maps resource type ids, as Gson reads them, to enum values and decides which file suffixes each
 * type accepts. An unknown or null id resolves to FILE, whose "*" suffix accepts everything.
 */
package com.oplus.rensalia.orange.data

import com.google.gson.annotations.SerializedName

enum class ResType(val id: String, private val suffix: String) {
    @SerializedName(".apk")
    APK(".apk", ".apk"),
    @SerializedName(".zip")
    ZIP(".zip", ".zip") {
        // ZIP type is universal, it accepts most of file suffix, except for the common non zip suffix.
        private val commonNonZipSuffix = arrayOf(".txt", ".so", ".json", ".doc", ".docx", ".ppt")
        override fun acceptsSuffix(suffix: String?): Boolean {
            // Accepts a null or empty suffix and any suffix outside the list, so ".bin" passes and
            // ".json" fails.
            return super.acceptsSuffix(suffix) || suffix.isNullOrEmpty() ||  !commonNonZipSuffix.contains(suffix)
        }
    },
    @SerializedName("*")
    FILE("*", "*"),

    @SerializedName(".oap2")
    OAP2(".oap2", ".apk"),
    ;

    open fun acceptsSuffix(suffix: String?) = this.suffix == suffix || this.suffix == "*"

    companion object {
        @JvmStatic
        fun getById(id: String?) : ResType {
            return findById(id)
        }

        @JvmStatic
        fun canBeUnzipped(type: ResType) : Boolean {
            return type == ZIP || type == OAP2
        }

        @JvmStatic
        fun findById(id: String?) : ResType {
            return when(id) {
                APK.id -> APK
                ZIP.id -> ZIP
                OAP2.id -> OAP2
                else -> FILE
            }
        }
    }
}
