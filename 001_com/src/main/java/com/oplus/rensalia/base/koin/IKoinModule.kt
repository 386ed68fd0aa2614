/*
 * Contract for providers of Koin modules. Each provider is tagged with a process type and a build
 * mode, defaulting to all processes and release.
 */
package com.oplus.rensalia.base.koin

import org.koin.core.module.Module

/**
 * Module provider, discovered through [java.util.ServiceLoader] by [KoinModuleFactory].
 */
interface IKoinModule {
    fun collectModules(): List<Module>

    fun getProcessType(): ProcessType {
        return ProcessType.ALL
    }

    fun getBuildType(): BuildMode {
        return BuildMode.RELEASE
    }
}
