package com.oplus.orange.entity

import android.content.Context
import com.oplus.rensalia.orange.data.ResConfig
import java.lang.ref.WeakReference

/**
 * The entity of OPK plugin, holding its plugin context
 */
open class OPlugin(
    config: ResConfig,
    rootDir: String,
    resPath: String
) : ODex(config, rootDir, resPath) {

    var pluginContext: Context? = null
        get() {
            // fall back to the weakly held context when the strong one is gone
            if (field == null) {
                field = pluginContextRef?.get()
            }
            return field
        }
        internal set(value) {
            field = value
            value?.let {
                pluginContextRef = WeakReference(value)
            }
        }

    private var pluginContextRef: WeakReference<Context?>? = null

    /**
     * Clearing and dropping the weak reference stops the getter from restoring the context after
     * close.
     */
    override fun close() {
        pluginContext = null
        pluginContextRef?.clear()
        pluginContextRef = null
        super.close()
    }

    /**
     * Active needs both the class loader checked by ODex and a reachable plugin context.
     */
    override fun isActive(): Boolean {
        return super.isActive() && (pluginContext != null)
    }

    override fun isAlive(): Boolean {
        return super.isAlive() && (pluginContext != null)
    }
}
