/*
 * Holds the parsed install manifest: a root directory name plus resource configuration sets, which
 * the XML parser appends.
 */
package com.oplus.orange.core.config

/**
 * Global manifest
 */
class ResManifest {

    /**
     * rootDir name
     */
    var rootDir: String? = null

    /**
     * configuration set
     */
    var configurationList = ArrayList<Configurations>()

    override fun toString(): String {
        return "rootDir:$rootDir, installs:$configurationList"
    }
}
