/*
 * Connects the plugin host's lifecycle to a single NlpCwsEngine. Both onCreate overloads hand the
 * host and plugin contexts to the engine's init, and process forwards each frame and returns the
 * engine's status code unchanged. onDestroy releases the native model. The id, version and SDK
 * getters return fixed values.
 */
package com.oplus.aiunit.plugin.nlpCws

import android.content.Context
import com.oplus.aiunit.core.FramePackage
import com.oplus.rensalia.open.framework.IAIPlugin
import com.oplus.rensalia.plugin.base.util.PluginLog
import com.oplus.aiunit.plugin.nlpCws.core.NlpCwsEngine
import com.oplus.orange.library.IPlugin
import com.oplus.orange.plugin.ORuntime

class NlpCwsPlugin : IAIPlugin, IPlugin {

    /**
     * Lazy creation means whichever lifecycle call comes first builds the engine; every later call
     * reuses that instance, so its init state carries over between frames.
     */
    private val nlpEngine by lazy {
        NlpCwsEngine()
    }

    override fun getId(): String {
        return "187699203"
    }

    override fun getVersion(): Int {
        return 1001
    }

    override fun getSdkCode(): Int {
        return 108
    }

    override fun getSdkName(): String {
        return "1.0.8-alpha979e57f"
    }

    override fun onCreate(host: Context, plugin: Context?) {
        PluginLog.d(TAG, "onCreate2 host:$host, plugin:$plugin")
        nlpEngine.init(host, plugin)
    }

    override fun onCreate(host: Context, plugin: Context, runtime: ORuntime) {
        PluginLog.d(TAG, "onCreate3 host:$host, plugin:$plugin")
        nlpEngine.init(host, plugin)
    }

    override fun onDestroy() {
        PluginLog.d(TAG, "onDestroy")
        nlpEngine.release()
    }

    override fun process(fp: FramePackage?): Int {
        PluginLog.d(TAG, "process")
        return nlpEngine.process(fp)
    }

    companion object {
        private const val TAG = "NlpCwsPlugin"
    }
}
