/*
 * Holds the root directory and per-id configurations that KVTool.parse assembles from storage.
 */
package com.oplus.orange.config

class ResManifest {
    var rootDir: String? = null
    var configurationList: ArrayList<Configurations> = ArrayList()

    override fun toString(): String {
        return "rootDir:$rootDir, installs:$configurationList"
    }
}
