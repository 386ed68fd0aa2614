/*
 * Stand-in for the cloud config SDK's entry source com.heytap.nearx.tangramconfig.api.EntityProvider,
 * which no registry serves: the entries of one config that a query asks for.
 */
package com.heytap.nearx.tangramconfig.api

import com.heytap.nearx.tangramconfig.bean.EntityQueryParams

interface EntityProvider<out T> {
    fun queryEntities(queryParams: EntityQueryParams): List<T>
}
