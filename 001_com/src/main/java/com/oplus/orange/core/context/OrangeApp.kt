/*
 * Application whose getResources and getAssets answer through a proxy that looks in the app's own
 * resources first and then in a container where plugin contexts register their raw resources by
 * id. The original resources are captured in attachBaseContext, and the container and proxy are
 * built lazily from them, so any resource access must come after attachment.
 */
package com.oplus.orange.core.context

import android.app.Application
import android.content.Context
import android.content.res.AssetManager
import android.content.res.Resources

open class OrangeApp : Application() {
    private lateinit var origin: Resources
    private val container: ResourcesContainer by lazy {
        ResourcesContainer(origin)
    }

    private val resourcesProxy: OrangeResources by lazy {
        OrangeResources(container, origin)
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // super must run first because it sets baseContext. Until this line runs, reading origin
        // throws, since it is lateinit.
        origin = baseContext.resources
    }

    override fun getAssets(): AssetManager {
        return resourcesProxy.assets
    }

    val originResources: Resources
        get() = origin

    override fun getResources(): Resources {
        return resourcesProxy
    }

    internal fun putAar(id: String, ctx: AarContext) {
        container.put(id, ctx.originPluginResources)
    }

    internal fun putPlugin(id: String, ctx: PluginContext) {
        container.put(id, ctx.originPluginResources)
    }

    internal fun remove(id: String) {
        container.remove(id)
    }

}
