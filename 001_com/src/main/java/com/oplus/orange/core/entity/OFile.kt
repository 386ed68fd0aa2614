/*
 * Base entity with no extra fields beyond the shared ones.
 */
package com.oplus.orange.core.entity

import com.oplus.orange.core.config.ResConfig

class OFile constructor(
    config: ResConfig,
    rootDir: String,
    resPath: String
) : OEntity(config, rootDir, resPath)
