/*
 * Base for on-device multimodal large-model abilities. Load builds with argument 3, then prepares,
 * and unload releases. Suspend and resume act on the same lazily created inferApi between those
 * two calls.
 */
package com.oplus.aiunit.oapoaa.ability

import com.oplus.aiunit.core.protocol.common.AiBoostLlmCacheFlag
import com.oplus.rensalia.oapoaa.bean.OaaCreateParamK
import com.oplus.rensalia.oapoaa.infer.InferApiK
import com.oplus.rensalia.oapoaa.infer.JNIInfer

/**
 * 端侧多模大模型技能抽象基类
 */
abstract class DeviceMllmAiAbilityK : IAiAbilityK {
    /**
     * 推理api
     */
    val inferApi: InferApiK by lazy {
        JNIInfer()
    }

    override fun onLoad(createParam: OaaCreateParamK?): Int {
        (inferApi as JNIInfer).buildIfNeed(3)
        return inferApi.prepare(createParam)
    }

    override fun onUnLoad(): Int {
        return (inferApi as JNIInfer).release()
    }

    fun onResume(createParam: OaaCreateParamK?, input: String): Int {
        // Passes input with the validate-input cache flag. createParam is accepted but not used in
        // this call.
        return inferApi.resume(input, AiBoostLlmCacheFlag.AIBOOST_LLM_CACHE_VALIDATE_INPUT.value())
    }

    /**
     * Returns the result code from inferApi.suspend unchanged, for the caller to check before any
     * later onResume.
     */
    fun onSuspend(): Int {
        return inferApi.suspend()
    }

    /**
     * Like the single-argument onLoad, but also forwards defaultLoraIndex to prepare.
     */
    fun onLoad(createParam: OaaCreateParamK?, defaultLoraIndex: Int): Int {
        (inferApi as JNIInfer).buildIfNeed(3)
        return inferApi.prepare(createParam, defaultLoraIndex)
    }
}
