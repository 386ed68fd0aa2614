package com.oplus.orange.library

import android.content.Context
import com.oplus.orange.plugin.ORuntime

interface IPlugin {
    // Plugins generated before SDK 107 carry no info getters: for them the getters throw, as the
    // launcher expects, and the two-argument onCreate is used.
    fun getId(): String = throw AbstractMethodError("getId")
    fun getVersion(): Int = throw AbstractMethodError("getVersion")
    fun getSdkName(): String? = throw AbstractMethodError("getSdkName")
    fun getSdkCode(): Int = throw AbstractMethodError("getSdkCode")

    @Deprecated("replace by onCreate(host, plugin, runtime)")
    fun onCreate(host: Context, plugin: Context?) {}
    fun onCreate(host: Context, plugin: Context, runtime: ORuntime) = onCreate(host, plugin)
    fun onDestroy()
}
