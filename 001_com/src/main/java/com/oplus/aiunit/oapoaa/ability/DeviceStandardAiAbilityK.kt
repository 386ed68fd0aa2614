/*
 * Base for on-device ordinary-model abilities. Load builds the lazy JNIInfer with argument 1 and
 * then prepares it, and unload releases it.
 */
package com.oplus.aiunit.oapoaa.ability

import com.oplus.rensalia.oapoaa.bean.OaaCreateParamK
import com.oplus.rensalia.oapoaa.infer.InferApiK
import com.oplus.rensalia.oapoaa.infer.JNIInfer

/**
 * 端侧普通模型技能抽象基类
 */
abstract class DeviceStandardAiAbilityK: IAiAbilityK {
    /**
     * 推理api
     */
    val inferApi: InferApiK by lazy {
        JNIInfer()
    }
    override fun onLoad(createParam: OaaCreateParamK?): Int {
        (inferApi as JNIInfer).buildIfNeed(1)
        return inferApi.prepare(createParam)
    }

    override fun onUnLoad(): Int {
        // The cast holds because the lazy initializer always creates a JNIInfer.
        return (inferApi as JNIInfer).release()
    }
}
