/*
 * Pairs one id with its current and previous install configuration; lookups prefer current and
 * fall back to previous. KVTool rebuilds these objects from JSON stored under each id.
 */
package com.oplus.orange.config

import com.oplus.rensalia.orange.data.InstallConfiguration

/**
 * 一个配置版本包括当前和之前的配置
 */
class Configurations {
    /**
     * 唯一标识
     */
    var id: String = ""

    /**
     * 之前的配置
     */
    var previous: InstallConfiguration? = null

    /**
     * 当前配置
     */
    var current: InstallConfiguration? = null

    /**
     * 优先返回当前配置，没有则返回之前的配置
     */
    fun getInstallConfiguration(): InstallConfiguration? = current ?: previous

    override fun toString() = "(id: $id, pre:$previous, cur:$current)"
}
