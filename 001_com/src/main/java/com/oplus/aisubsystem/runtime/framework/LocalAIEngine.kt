/*
 * Serves IAIEngine calls by passing them to native code through the JNI wrapper classes. The
 * constructor sets up JNI and hands the UnitInstaller to JNIDispatcher before any other call can
 * run. process turns any thrown error into LOCAL_AI_ENGINE_FAIL.
 */
package com.oplus.aisubsystem.runtime.framework

import androidx.annotation.Keep
import com.oplus.aisubsystem.runtime.framework.jni.JNIDispatcher
import com.oplus.aisubsystem.runtime.framework.jni.JNIMain
import com.oplus.aisubsystem.runtime.framework.jni.JNIQualityTrack
import com.oplus.aisubsystem.runtime.framework.jni.JNIUnit
import com.oplus.aiunit.core.ConfigPackage
import com.oplus.aiunit.core.FramePackage
import com.oplus.aiunit.core.protocol.common.ErrorCode
import com.oplus.rensalia.open.framework.IAIEngine
import com.oplus.aiunit.urt.base.UnitInstaller

@Keep
internal class LocalAIEngine(private val unitInstaller: UnitInstaller) : IAIEngine {
    /**
     * Runs at construction, so the native dispatcher holds the installer before process is first
     * called.
     */
    init {
        JNIMain.setupJni()
        JNIDispatcher.setUnitInstaller(unitInstaller)
    }

    override fun collectOnceQuality(callPkg: String): String {
        return JNIQualityTrack.nativeCollectOnceQuality(callPkg)
    }

    override fun nativeMemoryNeed(detectorId: Int): Long {
        return JNIUnit.nativeMemoryNeed(detectorId)
    }

    companion object {

        const val ENGINE_FRAMEWORK_ID = 201326591

        const val VERSION: Int = 3000053

        /**
         * Returned when processing a frame fails
         */
        const val LOCAL_AI_ENGINE_FAIL = 1501
    }

    override fun process(framePackage: FramePackage): Int {
        return try {
            // A success code means only that the native call did not throw; any Throwable, linkage
            // errors included, yields 1501.
            JNIDispatcher.process(framePackage)
            ErrorCode.kErrorNone.value()
        } catch (throwable: Throwable) {
            LOCAL_AI_ENGINE_FAIL
        }
    }
}
