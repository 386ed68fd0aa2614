/*
 * Holds one resource id together with its previous and current install configuration, which KVTool
 * stores as JSON under that id.
 */
package com.oplus.orange.core.config

internal class Configurations {
    var id: String = ""

    var previous: InstallConfiguration? = null
    var current: InstallConfiguration? = null

    override fun toString(): String {
        return "(id: $id, pre:$previous, cur:$current)"
    }
}
