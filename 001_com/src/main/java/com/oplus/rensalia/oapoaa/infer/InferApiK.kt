/*
 * Declares the contract of an inference session: prepare it from a create parameter, optionally
 * with a default LoRA index, then run it, reset, suspend or resume it, and switch LoRA adapters.
 * Run overloads cover raw input/output buffers, text answered into a StringBuilder, text plus
 * image data, streaming through LlmCallbackK, and a generic sample-parameter form. Token size and
 * maximum supported length can be queried, and each call returns an Int status.
 */
package com.oplus.rensalia.oapoaa.infer

import com.oplus.aiunit.core.FramePackage
import com.oplus.rensalia.oapoaa.bean.LlmSampleParamK
import com.oplus.rensalia.oapoaa.bean.OaaCreateParamK
import com.oplus.rensalia.oapoaa.bean.OaaManifestK

interface InferApiK {
    fun prepare(createParam: OaaCreateParamK?): Int

    fun prepare(createParam: OaaCreateParamK?, defaultLoraIndex: Int): Int

    fun reset(): Int

    fun suspend(): Int

    fun resume(input: String, cacheFlag: Int): Int

    fun getInputPtr(index: Int): Any

    fun getOutputPtr(index: Int): Any

    fun run(): Int

    fun run(input: String, response: StringBuilder): Int

    fun run(input: String, response: StringBuilder, promptMode: Int): Int

    /**
     * JvmSuppressWildcards makes Java callers and implementers see List<List<Float>> rather than
     * wildcard types.
     */
    fun run(input: String, imgData: @JvmSuppressWildcards List<List<Float>>, thw: Any, response: StringBuilder): Int
    
    fun llmGetTokenSize(input: String): Int

    fun llmGetMaxSupportLen(): Int

    fun run(sampleParam: Any, response: Any): Int

    fun run(input: String, callbackFunc: LlmCallbackK, callbackContext: FramePackage): Int
    
    fun run(input: String, callbackFunc: LlmCallbackK, callbackContext: FramePackage, promptMode: Int): Int

    fun switchLora(loraModelPath: String): Int
    
    fun switchLora(manifest: OaaManifestK, index: Int): Int

    fun switchLora(manifest: OaaManifestK, index: Int, sampleParam: LlmSampleParamK): Int

    fun switchLora(loraModelDir: String, loraModelFiles: String, sampleParam: LlmSampleParamK): Int
}
