/*
 * Declares install operations: installing by id, checking an unzipped directory against a
 * ResConfig, and registering a config at a path with an Int result. The four-argument install
 * returns a nullable ResInstance paired with an Int.
 */
package com.oplus.orange.interfaceorangeinstall

import com.oplus.rensalia.orange.data.ResConfig
import com.oplus.rensalia.orange.data.ResInstance
import java.io.File

internal interface IOrangeInstallOperator {
    fun install(id: String, autoDeleteZip: Boolean): ResInstance?

    fun verifyUnzip(unzipDir: File, config: ResConfig): Boolean

    fun register(
        path: String,
        config: ResConfig,
        overwrite: Boolean
    ): Int

    fun install(
        config: ResConfig,
        path: String,
        downgrade: Boolean,
        autoDeleteZip: Boolean
    ): Pair<ResInstance?, Int>
}
