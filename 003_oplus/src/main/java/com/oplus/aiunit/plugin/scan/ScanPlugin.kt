/*
 * Plugin entry point that checks that the detect and decode native libraries exist in the plugin's
 * data directory and then hands each process call and the final release to one EngineFactory.
 * onCreate must run before process or onDestroy.
 */
package com.oplus.aiunit.plugin.scan

import android.content.Context
import com.oplus.aiunit.core.FramePackage
import com.oplus.rensalia.open.framework.IAIPlugin
import com.oplus.rensalia.plugin.base.util.PluginLog
import com.oplus.aiunit.plugin.scan.engine.EngineFactory
import com.oplus.orange.library.IPlugin
import java.io.File

class ScanPlugin : IAIPlugin, IPlugin {
    companion object {
        private const val TAG = "ScanPlugin"
        private const val LIB_DIR = "lib"
        private const val LIB_DETECT_NAME = "libscan_engine_detect.so"
        private const val LIB_DECODE_NAME = "libscan_engine_decode.so"
    }

    /**
     * Assigned in onCreate; calling process or onDestroy first throws because the property is not
     * yet set.
     */
    private lateinit var factory: EngineFactory

    override fun onCreate(host: Context, context: Context?) {
        PluginLog.d(TAG, "onCreate host:$host, plugin:$context")
        // The factory is created from the plugin context, not the host, and the double-bang throws
        // if that context is null.
        factory = EngineFactory(context!!)
        var libPath = context.dataDir.absolutePath + File.separator + LIB_DIR
        val detectLibPath = libPath + File.separator + LIB_DETECT_NAME
        val decodeLibPath = libPath + File.separator + LIB_DECODE_NAME
        // Both native engine libraries must be present in the plugin's lib directory.
        if (!File(detectLibPath).exists() || !File(decodeLibPath).exists()) {
            // The factory already exists at this point, but the throw aborts onCreate.
            throw UnsatisfiedLinkError("so not found for detect or decode!")
        }
    }

    override fun onDestroy() {
        PluginLog.d(TAG, "onDestroy")
        factory.release()
    }

    override fun process(fp: FramePackage?): Int {
        PluginLog.d(TAG, "process")
        return factory.process(fp)
    }

}
