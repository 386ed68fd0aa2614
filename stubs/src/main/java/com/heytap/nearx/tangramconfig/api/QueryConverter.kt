/*
 * Stand-in for the cloud config SDK's query converter com.heytap.nearx.tangramconfig.api.QueryConverter,
 * which no registry serves: an entry converter that also renames the fields a query filters on.
 */
package com.heytap.nearx.tangramconfig.api

interface QueryConverter {
    fun convertQuery(queryMap: Map<String, String>): Map<String, String>
}
