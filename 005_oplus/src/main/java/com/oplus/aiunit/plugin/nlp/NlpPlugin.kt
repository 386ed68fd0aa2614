/*
 * Connects a plugin host to one NlpEngine, which is created lazily on first access. Both onCreate
 * overloads log and initialise the engine with the host and plugin contexts; the runtime argument
 * is not used. process forwards each frame to the engine and returns its status code, and
 * onDestroy releases the engine. The engine can initialise again later, because its process call
 * retries initialisation whenever it is not initialised.
 */
package com.oplus.aiunit.plugin.nlp

import android.content.Context
import com.oplus.aiunit.core.FramePackage
import com.oplus.rensalia.open.framework.IAIPlugin
import com.oplus.rensalia.plugin.base.util.PluginLog
import com.oplus.aiunit.plugin.nlp.core.NlpEngine
import com.oplus.orange.library.IPlugin
import com.oplus.orange.plugin.ORuntime

class NlpPlugin : IAIPlugin, IPlugin {

    private val nlpEngine by lazy { NlpEngine() }

    override fun getId(): String {
        return "187699201"
    }

    override fun getSdkCode(): Int {
        return 110
    }

    override fun getSdkName(): String? {
        return "1.1.0-alphae312313"
    }

    override fun getVersion(): Int {
        return 1023
    }

    @Deprecated("replace by onCreate(host, plugin, runtime)")
    override fun onCreate(host: Context, plugin: Context?) {
        PluginLog.d(TAG, "onCreate host:$host, plugin:$plugin")
        nlpEngine.init(host, plugin)
    }

    override fun onCreate(host: Context, plugin: Context, runtime: ORuntime) {
        PluginLog.d(TAG, "onCreate host:$host, plugin:$plugin")
        nlpEngine.init(host, plugin)
    }

    override fun onDestroy() {
        PluginLog.d(TAG, "onDestroy")
        nlpEngine.release()
    }

    override fun process(framePackage: FramePackage?): Int {
        PluginLog.d(TAG, "process")
        return nlpEngine.process(framePackage)
    }

    companion object {
        private const val TAG = "NlpPlugin"
    }
}
