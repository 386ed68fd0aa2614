/*
 * Declares configuration writes: registering a ResConfig at a resource path with an OError result
 * (forceOverwrite defaults to false), and updating the list from a nullable configuration.
 */
package com.oplus.orange.interfaceorangeres

import com.oplus.rensalia.orange.data.InstallConfiguration
import com.oplus.rensalia.orange.data.OError
import com.oplus.rensalia.orange.data.ResConfig

internal interface IOrangeResConfigWriter {
    fun registerNewConfig(info: ResConfig, downgrade: Boolean, resPath: String, forceOverwrite:Boolean = false): OError

    fun updateConfigurationList(config: InstallConfiguration?)

}
