package com.oplus.orange.library

import android.content.Context
import com.oplus.orange.plugin.ORuntime

interface IPlugin {
    fun getId(): String
    fun getVersion(): Int
    fun getSdkName(): String
    fun getSdkCode(): Int

    @Deprecated("replace by onCreate(host, plugin, runtime)")
    fun onCreate(host: Context, plugin: Context) {}
    fun onCreate(host: Context, plugin: Context, runtime: ORuntime)
    fun onDestroy()
}
