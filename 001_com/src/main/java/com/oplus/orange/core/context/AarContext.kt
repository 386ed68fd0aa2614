/*
 * Gives a component named by id a context whose resources and assets look in pluginResources first
 * and fall back to hostResources, and whose theme comes from the host context.
 */
package com.oplus.orange.core.context

import android.content.Context
import android.content.res.AssetManager
import android.content.res.Resources
import android.view.ContextThemeWrapper

class AarContext(
    hostContext: Context,
    val id: String,
    private val hostResources: Resources,
    private var pluginResources: Resources
) : ContextThemeWrapper(hostContext, hostContext.theme) {
    /**
     * Built on the first getResources or getAssets call, and both return this same instance, so
     * the two stay consistent.
     */
    private val orangeResources: OrangeResources by lazy {
        OrangeResources(hostResources, pluginResources)
    }

    override fun getAssets(): AssetManager {
        return orangeResources.assets
    }

    override fun getResources(): Resources {
        return orangeResources
    }

    val originPluginResources: Resources
        get() = pluginResources


    override fun toString(): String {
        return "AarContext@$id"
    }
}
