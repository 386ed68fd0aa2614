/*
 * Stand-in for the cloud config SDK's stored entry com.heytap.nearx.tangramconfig.bean.CoreEntity,
 * which no registry serves: one entry of a config, its fields by name.
 */
package com.heytap.nearx.tangramconfig.bean

import com.google.gson.JsonObject

class CoreEntity(val fields: JsonObject) {
    override fun toString() = fields.toString()
}
