/*
 * Base for loaded resources: config, root directory and resource path are fixed at construction,
 * while state, service and last-active time change only within this module.
 */
package com.oplus.orange.core.entity

import com.oplus.orange.core.config.ResConfig

abstract class OEntity constructor(
    config: ResConfig,
    rootDir: String,
    resPath: String
) {

    companion object {
        const val STATE_DESTROY = 0x00
        const val STATE_ACTIVE = 0x01
    }

    val config: ResConfig = config

    val rootDir: String = rootDir

    val resPath: String = resPath

    /**
     * Starts at 0, equal to STATE_DESTROY.
     */
    var state = 0x0
        internal set

    var service: Any? = null
        internal set

    /**
     * Set from the clock at construction.
     */
    var lastActiveTime = System.currentTimeMillis()
        internal set

    override fun toString(): String {
        return "OEntity@${this.javaClass.simpleName}[id = ${config.id}, version = ${config.version}" +
                ", state = ${state}, service = ${service?.javaClass}]"
    }
}
