/*
 * Forwards every IAiAbilityK call to an ability object that it creates lazily. onLoad launches an
 * engine through UnitInstaller and keeps the engine's service as the delegate. onUnLoad releases
 * that delegate. Calls made before onLoad, or after onUnLoad, never reach an ability and return an
 * error code instead. Each method writes an info log when LogUtil.logLevel allows it.
 */
package com.oplus.aiunit.urt.apk

import android.util.Log
import androidx.annotation.Keep
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.aiunit.core.FramePackage
import com.oplus.aiunit.core.protocol.common.ErrorCode
import com.oplus.aiunit.oapoaa.ability.IAiAbilityK
import com.oplus.rensalia.oapoaa.bean.OaaCreateParamK
import com.oplus.rensalia.orange.data.ResInstance
import com.oplus.aiunit.urt.base.UnitInstaller

@Keep
internal class AiAbilityKProxy(private val installer: UnitInstaller) : IAiAbilityK {
    companion object {
        private const val TAG = "AiAbilityKProxy"
    }

    /**
     * This stays null until onLoad gets an engine whose service is an IAiAbilityK, and onUnLoad
     * sets it back to null.
     */
    private var abilityProxy: IAiAbilityK? = null

    @Throws(InterruptedException::class)
    private fun launchEngineIfNeed(id: Int) {
        if (LogUtil.logLevel <= Log.INFO) {
            Log.i("RensaLia-$TAG", "launchEngineIfNeed id:$id abilityProxy:$abilityProxy")
        }
        // An engine is launched only when no delegate exists. A second onLoad with a different id
        // reuses the current delegate and ignores the new id.
        if (abilityProxy == null) {
            val engine: ResInstance? = installer.launchEngine(id)
            abilityProxy =
                engine?.getService()?.let { it as? IAiAbilityK } ?: kotlin.run {
                    LogUtil.d(TAG, "launchEngineIfNeed id:$id return service is ${engine?.getService()}")
                    null
                }
        }
    }

    override fun getUnitId(): Int {
        if (LogUtil.logLevel <= Log.INFO) {
            Log.i("RensaLia-$TAG", "getUnitId")
        }
        return abilityProxy?.getUnitId() ?: ErrorCode.kErrorInvalidParam.value()
    }

    override fun onConfigChanged(): Int {
        if (LogUtil.logLevel <= Log.INFO) {
            Log.i("RensaLia-$TAG", "onConfigChanged")
        }
        return abilityProxy?.onConfigChanged() ?: ErrorCode.kErrorInvalidParam.value()
    }

    override fun onGenerate(): Int {
        if (LogUtil.logLevel <= Log.INFO) {
            Log.i("RensaLia-$TAG", "onGenerate")
        }
        return abilityProxy?.onGenerate() ?: ErrorCode.kErrorInvalidParam.value()
    }

    override fun onInfer(framePackage: FramePackage): Int {
        if (LogUtil.logLevel <= Log.INFO) {
            Log.i("RensaLia-$TAG", "onInfer framePackage:$framePackage")
        }
        // When there is no delegate, onInfer reports a process failure, while the other methods
        // report an invalid parameter.
        return abilityProxy?.onInfer(framePackage) ?: ErrorCode.kErrorProcessFail.value()
    }

    override fun onInterrupt(): Int {
        if (LogUtil.logLevel <= Log.INFO) {
            Log.i("RensaLia-$TAG", "onInterrupt")
        }
        return abilityProxy?.onInterrupt() ?: ErrorCode.kErrorInvalidParam.value()
    }

    @Throws(InterruptedException::class)
    override fun onLoad(createParam: OaaCreateParamK?): Int {
        if (LogUtil.logLevel <= Log.INFO) {
            Log.i("RensaLia-$TAG", "onLoad createParam:$createParam")
        }
        // A null createParam skips the engine launch. An existing delegate still receives
        // onLoad(null).
        if (createParam != null) {
            launchEngineIfNeed(createParam.unitItemK.id)
        }
        return abilityProxy?.onLoad(createParam) ?: ErrorCode.kErrorInvalidParam.value()
    }

    override fun onRegisterCallback(): Int {
        if (LogUtil.logLevel <= Log.INFO) {
            Log.i("RensaLia-$TAG", "onRegisterCallback")
        }
        return abilityProxy?.onRegisterCallback() ?: ErrorCode.kErrorInvalidParam.value()
    }

    override fun onReset(): Int {
        if (LogUtil.logLevel <= Log.INFO) {
            Log.i("RensaLia-$TAG", "onReset")
        }
        return abilityProxy?.onReset() ?: ErrorCode.kErrorInvalidParam.value()
    }

    override fun onUnLoad(): Int {
        if (LogUtil.logLevel <= Log.INFO) {
            Log.i("RensaLia-$TAG", "onUnLoad $this")
        }
        // The delegate is dropped even when its onUnLoad returns an error, so the next onLoad
        // launches a fresh engine.
        return (abilityProxy?.onUnLoad() ?: ErrorCode.kErrorInvalidParam.value()).also {
            abilityProxy = null
        }
    }
}
