/*
 * Stand-in for the cloud config SDK's query description com.heytap.nearx.tangramconfig.bean.EntityQueryParams,
 * which no registry serves: the config a query reads, the type of its entries and whether it wants
 * all of them or the first. The queries the host makes filter on no field.
 */
package com.heytap.nearx.tangramconfig.bean

import java.lang.reflect.Type

class EntityQueryParams(val configCode: String, private val entityType: Type, val isList: Boolean) {
    fun entityType() = entityType

    fun getQueryMap(): MutableMap<String, String>? = null

    fun getQueryLike(): MutableMap<String, String>? = null

    override fun toString() = "EntityQueryParams(configCode=$configCode, entityType=$entityType, isList=$isList)"
}
