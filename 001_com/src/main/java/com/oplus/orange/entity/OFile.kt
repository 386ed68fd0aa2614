/*
 * Represents an OPK bin file resource that holds no class loader itself. release passes the given
 * loader to PluginClassLoader under this tag and releases the factory loader for this config's id
 * and version.
 */
package com.oplus.orange.entity

import com.oplus.rensalia.orange.data.ResConfig
import com.oplus.rensalia.orange.data.ResInstance
import com.oplus.orange.loader.ClassLoaderFactory
import com.oplus.orange.loader.PluginClassLoader

/**
 * The entity of OPK bin file
 */
class OFile(
    config: ResConfig,
    rootDir: String,
    resPath: String
) : ResInstance(config, rootDir, resPath) {

    override fun release(classLoader: ClassLoader) {
        PluginClassLoader.release(tag, classLoader)
        ClassLoaderFactory.releaseClassLoader(config.id, config.version)
    }
}
