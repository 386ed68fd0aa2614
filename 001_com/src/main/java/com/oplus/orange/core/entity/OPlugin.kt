/*
 * Adds a class loader, class names and a Context to the base entity, each null until this module
 * assigns it.
 */
package com.oplus.orange.core.entity

import android.content.Context
import com.oplus.orange.core.config.ResConfig

class OPlugin constructor(
    config: ResConfig,
    rootDir: String,
    resPath: String
) : OEntity(config, rootDir, resPath) {

    var classLoader: ClassLoader? = null
        internal set
    var clazzList: List<String>? = null
        internal set
    var pluginContext: Context? = null
        internal set

}
