/*
 * onCreate resolves an IAIEngine through Koin and stores it, each engine call then goes through
 * that one reference, and onDestroy drops it. Calls made before onCreate or after onDestroy never
 * reach an engine.
 */
package com.oplus.aiunit.plugin.engine

import android.content.Context
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.aiunit.core.ConfigPackage
import com.oplus.aiunit.core.FramePackage
import com.oplus.aiunit.core.protocol.common.ErrorCode
import com.oplus.rensalia.open.framework.IAIEngine
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/**
 * The engine framework as a loadable plugin: onCreate brings up the local AI engine, every engine
 * call goes to it, and onDestroy lets it go.
 */
class EngineFramework : KoinComponent {

    companion object {
        private const val TAG = "EngineFramework"
    }

    /**
     * Volatile so an engine set or cleared by onCreate or onDestroy on one thread is seen by calls
     * on another thread. Each call reads the field once.
     */
    @Volatile
    private var engine: IAIEngine? = null

    fun onCreate(hostContext: Context, pluginContext: Context) {
        LogUtil.info(TAG, "onCreate ${pluginContext.packageName} in ${hostContext.packageName}")
        engine = get<IAIEngine>()
    }

    fun onDestroy() {
        LogUtil.info(TAG, "onDestroy")
        engine = null
    }

    fun attach(configPackage: ConfigPackage): Int {
        return engine?.attach(configPackage) ?: notCreated("attach")
    }

    fun detach(configUuid: String): Int {
        return engine?.detach(configUuid) ?: notCreated("detach")
    }

    fun process(framePackage: FramePackage): Int {
        return engine?.process(framePackage) ?: notCreated("process")
    }

    /**
     * Unlike attach, detach and process, these two report no error and log nothing without an
     * engine: they give an empty string and 0.
     */
    fun collectOnceQuality(callPkg: String): String {
        return engine?.collectOnceQuality(callPkg) ?: ""
    }

    fun nativeMemoryNeed(detectorId: Int): Long {
        return engine?.nativeMemoryNeed(detectorId) ?: 0L
    }

    /**
     * Gives kErrorNotInit to attach, detach and process whenever the engine is null.
     */
    private fun notCreated(method: String): Int {
        LogUtil.warn(TAG, "$method before onCreate")
        return ErrorCode.kErrorNotInit.value()
    }
}
