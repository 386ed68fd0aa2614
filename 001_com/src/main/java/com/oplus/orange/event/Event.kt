/*
 * Mutable carrier passed along the handler chain; each handler reads only the fields it needs, and
 * every field starts null or false.
 */
package com.oplus.orange.event

import com.oplus.rensalia.orange.data.InstallConfiguration
import com.oplus.rensalia.orange.data.ResConfig
import com.oplus.rensalia.orange.data.ResInstance
import com.oplus.orange.plugin.InstallInfo

internal class Event {
    var resId: String? = null
    var info: ResConfig? = null
    var history: InstallInfo? = null

    var sourcePath: String? = null

    var installConf: InstallConfiguration? = null

    var downgrade = false

    var deleteZip = false

    var result: ResInstance? = null
}
