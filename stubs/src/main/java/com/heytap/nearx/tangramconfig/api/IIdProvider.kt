/*
 * Stand-in for the cloud config SDK's id source com.heytap.nearx.tangramconfig.api.IIdProvider,
 * which no registry serves: the device ids the host hands to the SDK.
 */
package com.heytap.nearx.tangramconfig.api

interface IIdProvider {
    fun getDuid(): String
    fun getOuid(): String
    fun getImei(): String
    fun getGuid(): String
}
