/*
 * Stand-in for the cloud config SDK's entry converter com.heytap.nearx.tangramconfig.api.EntityConverter,
 * which no registry serves: turns a stored entry into the type a query asks for.
 */
package com.heytap.nearx.tangramconfig.api

fun interface EntityConverter<F, T> {
    fun convert(value: F): T
}
