/*
 * Stand-in for the cloud config SDK's file config source com.heytap.nearx.tangramconfig.impl.EntityFileProvider,
 * which no registry serves: a file config's one entry is the file held for it, none while no file
 * is held.
 */
package com.heytap.nearx.tangramconfig.impl

import com.heytap.nearx.tangramconfig.api.EntityProvider
import com.heytap.nearx.tangramconfig.bean.EntityQueryParams
import java.io.File

class EntityFileProvider(private val file: File) : EntityProvider<File> {
    override fun queryEntities(queryParams: EntityQueryParams): List<File> = if (file.isFile) listOf(file) else emptyList()
}
