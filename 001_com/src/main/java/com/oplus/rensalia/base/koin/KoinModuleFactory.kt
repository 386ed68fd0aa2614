package com.oplus.rensalia.base.koin

import java.util.ServiceLoader

object KoinModuleFactory {
    /**
     * Each call loads the modules anew, so an App created again in the same process (as a test
     * host does) gets them all again.
     */
    fun getAnnotationModules(): ArrayList<IKoinModule> {
        val result = ArrayList<IKoinModule>()
        ServiceLoader.load(
            IKoinModule::class.java,
            Thread.currentThread().getContextClassLoader()
        ).forEach { result.add(it) }
        return result
    }
}
