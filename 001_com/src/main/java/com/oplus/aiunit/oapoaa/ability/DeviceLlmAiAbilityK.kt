/*
 * Base for on-device large-model abilities. Both load paths run buildIfNeed(2) on one lazily
 * created JNIInfer before prepare, and unload releases that same instance.
 */
package com.oplus.aiunit.oapoaa.ability

import com.oplus.rensalia.oapoaa.bean.OaaCreateParamK
import com.oplus.rensalia.oapoaa.infer.InferApiK
import com.oplus.rensalia.oapoaa.infer.JNIInfer

/**
 * 端侧大模型技能抽象基类
 */
abstract class DeviceLlmAiAbilityK : IAiAbilityK {
    /**
     * 推理api
     */
    val inferApi: InferApiK by lazy {
        // Built on first access to inferApi. Calling onUnLoad before any load therefore creates
        // the object and then releases it.
        JNIInfer()
    }

    override fun onLoad(createParam: OaaCreateParamK?): Int {
        (inferApi as JNIInfer).buildIfNeed(2)
        return inferApi.prepare(createParam)
    }

    override fun onUnLoad(): Int {
        return (inferApi as JNIInfer).release()
    }

    /**
     * Same build step as the single-argument onLoad, but also forwards defaultLoraIndex to
     * prepare.
     */
    fun onLoad(createParam: OaaCreateParamK?, defaultLoraIndex: Int): Int {
        (inferApi as JNIInfer).buildIfNeed(2)
        return inferApi.prepare(createParam, defaultLoraIndex)
    }
}
