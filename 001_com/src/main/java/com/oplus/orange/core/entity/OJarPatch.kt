/*
 * Adds loading results to the base entity; each stays null until code in this module assigns it.
 */
package com.oplus.orange.core.entity

import com.oplus.orange.core.config.ResConfig

class OJarPatch constructor(
    config: ResConfig,
    rootDir: String,
    resPath: String
) : OEntity(config, rootDir, resPath) {

    var libDir: String? = null
        internal set
    var classLoader: ClassLoader? = null
        internal set
    var clazzList: List<String>? = null
        internal set

}
