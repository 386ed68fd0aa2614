package com.oplus.rensalia.base.koin

import java.util.ServiceLoader

object KoinModuleFactory {
    /**
     * Created once and shared. The first getAnnotationModules call drains it, so later calls
     * return an empty list.
     */
    private val moduleIterator: Iterator<IKoinModule> by lazy {
        ServiceLoader.load(
            IKoinModule::class.java,
            Thread.currentThread().getContextClassLoader()
        ).iterator()
    }

    fun getAnnotationModules(): ArrayList<IKoinModule> {
        val result = ArrayList<IKoinModule>()
        moduleIterator.forEachRemaining { consumer: IKoinModule? ->
            result.add(consumer!!)
        }
        return result
    }
}
