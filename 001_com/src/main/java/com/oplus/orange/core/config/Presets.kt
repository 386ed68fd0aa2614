package com.oplus.orange.core.config

/**
 * resource presets configurations
 */
class Presets {

    /**
     * config version
     */
    var version = 0

    /**
     * scheme of presets, default is "assets"
     */
    var scheme = "assets"

    /**
     * Resource dir in assets
     */
    var resDir = "Orange"

    /**
     * Configuration list
     */
    var configList: ArrayList<ResConfig>? = null

    /**
     * Prints configList as null when no list was set; entries print through the data class
     * toString.
     */
    override fun toString(): String {
        return "version:$version, scheme:$scheme, resDir:$resDir, sets:$configList"
    }
}
