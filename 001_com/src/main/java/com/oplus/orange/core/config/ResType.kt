package com.oplus.orange.core.config

import p2.b_2

/**
 * Base type of resource file
 */
enum class ResType(val suffix: String) {

    /**
     * .apk type
     */
    @b_2(".apk")
    APK(".apk"),

    /**
     * .aar type, android archive
     */
    @b_2(".aar")
    AAR(".aar"),

    /**
     * .jar type, it's a java class archive
     */
    @b_2(".jar")
    JAR(".jar"),

    /**
     * .dex type
     */
    @b_2(".dex")
    DEX(".dex"),

    /**
     * .so lib file
     */
    @b_2(".so")
    SO(".so"),

    /**
     * .zip type, it's a archive with mixed content
     */
    @b_2(".zip")
    ZIP(".zip"),

    /**
     * Other type
     */
    @b_2("*")
    FILE("*");

    companion object {

        /**
         * Reflect resource type with file name suffix
         *
         * @param suffix file name suffix, such as .apk .so etc..
         * @return resource type
         */
        @JvmStatic
        fun find(suffix: String?): ResType {
            // Matching is exact and case-sensitive: ".APK", "apk" without the dot, or null all
            // give FILE.
            return when (suffix) {
                APK.suffix -> APK
                AAR.suffix -> AAR
                JAR.suffix -> JAR
                DEX.suffix -> DEX
                SO.suffix -> SO
                ZIP.suffix -> ZIP
                else -> FILE      //default is *
            }
        }

        /**
         * Check if file suffix and resource type can match
         *
         * @param suffix file name suffix
         * @param type resource type
         * @return return true if match, otherwise false
         */
        @JvmStatic
        fun match(suffix: String?, type: ResType): Boolean {
            // Archive-like suffixes also accept ZIP or FILE. For example, ".jar" matches JAR, ZIP
            // and FILE but not DEX. ".so" matches only SO, and an unknown suffix matches only
            // FILE.
            val typeCompatible = if (suffix == APK.suffix || suffix == AAR.suffix
                || suffix == JAR.suffix || suffix == DEX.suffix || suffix == ZIP.suffix
            ) {
                //If file type is apk or aar or jar or dex or zip, type can be same, zip or file
                type == ZIP || type == FILE || type == find(suffix)
            } else {
                //Otherwise type must be same
                if (find(suffix) == FILE) type == FILE else find(suffix) == type
            }
            return typeCompatible
        }
    }
}
