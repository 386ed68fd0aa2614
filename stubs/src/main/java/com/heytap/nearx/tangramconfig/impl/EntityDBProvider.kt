/*
 * Stand-in for the cloud config SDK's entry store com.heytap.nearx.tangramconfig.impl.EntityDBProvider,
 * which no registry serves: the real one keeps a config's entries in a database; here they are the
 * JSON array in the config's file, each object one entry, and none while no file is held.
 */
package com.heytap.nearx.tangramconfig.impl

import com.google.gson.JsonParser
import com.heytap.nearx.tangramconfig.api.EntityProvider
import com.heytap.nearx.tangramconfig.bean.CoreEntity
import com.heytap.nearx.tangramconfig.bean.EntityQueryParams
import java.io.File

class EntityDBProvider(private val file: File) : EntityProvider<CoreEntity> {
    override fun queryEntities(queryParams: EntityQueryParams): List<CoreEntity> =
        if (!file.isFile) emptyList() else file.reader().use { JsonParser.parseReader(it) }.asJsonArray.map { CoreEntity(it.asJsonObject) }
}
