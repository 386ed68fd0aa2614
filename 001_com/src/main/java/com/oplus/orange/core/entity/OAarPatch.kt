/*
 * Extends the base entity with loading results, including a jar path and a Context; all start
 * null, and only this module can assign them.
 */
package com.oplus.orange.core.entity

import android.content.Context
import com.oplus.orange.core.config.ResConfig

class OAarPatch constructor(
    config: ResConfig,
    rootDir: String,
    resPath: String
) : OEntity(config, rootDir, resPath) {

    var jarPathName: String? = null
        internal set
    var libDir: String? = null
        internal set
    var classLoader: ClassLoader? = null
        internal set
    var clazzList: List<String>? = null
        internal set
    var aarContext: Context? = null
        internal set

}
