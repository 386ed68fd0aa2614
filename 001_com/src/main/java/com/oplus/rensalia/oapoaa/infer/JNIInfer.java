/*
 * Holds one native inference instance through the handle in mNativeInstanceId and forwards each
 * interface call to a matching static native function, returning its int or Object result
 * unchanged. buildIfNeed must run first to create the instance for a type. Until then, and after
 * release, every call passes the handle -1 to native code. release destroys the instance and sets
 * the handle back to -1, so a later buildIfNeed builds a fresh one. Apart from that handle, the
 * Java side keeps no state.
 */
package com.oplus.rensalia.oapoaa.infer;

import com.oplus.aiunit.core.FramePackage;
import com.oplus.rensalia.oapoaa.bean.LlmSampleParamK;
import com.oplus.rensalia.oapoaa.bean.OaaCreateParamK;
import com.oplus.rensalia.oapoaa.bean.OaaManifestK;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public final class JNIInfer implements InferApiK {
    /**
     * Instance types accepted by buildIfNeed and passed unchanged to nativeCreateInstance.
     */
    public static final int TYPE_INFER_AI_BOOST = 1;
    public static final int TYPE_INFER_LLM = 2;
    public static final int TYPE_INFER_MLLM = 3;
    /**
     * Native handle: -1 marks no instance, and buildIfNeed treats any negative value the same way.
     */
    private AtomicLong mNativeInstanceId = new AtomicLong(-1);

    /**
     * Returns the handle that buildIfNeed stores without checking it.
     */
    private static native long nativeCreateInstance(int type);

    private static native int nativeDestroyInstance(long instanceId);

    private static native Object nativeGetInputPtr(long instanceId, int index);

    private static native Object nativeGetOutputPtr(long instanceId, int index);

    private static native int nativeLlmGetMaxSupportLen(long instanceId);

    private static native int nativeLlmGetTokenSize(long instanceId, String content);

    private static native int nativePrepare(long instanceId, OaaCreateParamK paramK);

    private static native int nativePrepare2(long instanceId, OaaCreateParamK paramK, int startLLMStreamMode);

    private static native int nativeReset(long instanceId);

    private static native int nativeResume(long instanceId, String content, int length);

    private static native int nativeRun(long instanceId);

    private static native int nativeRun2(long instanceId, String content, StringBuilder sb);

    private static native int nativeRun3(long instanceId, String content, LlmCallbackK callback, FramePackage info);

    private static native int nativeRun4(long instanceId, String content, List<List<Float>> embedding, Object config, StringBuilder sb);

    private static native int nativeRun5(long instanceId, Object pixelBuffer, Object config);

    private static native int nativeRun6(long instanceId, String content, LlmCallbackK callback, FramePackage info, int type);

    private static native int nativeRun7(long instanceId, String content, StringBuilder sb, int type);

    private static native int nativeSuspend(long instanceId);

    private static native int nativeSwitchLora(long instanceId, String path, String virtualName, LlmSampleParamK sampleParam);

    private static native int nativeSwitchLora2(long instanceId, OaaManifestK oaaManifestK, int index, LlmSampleParamK llmSampleParamK);

    private static native int nativeSwitchLora3(long instanceId, String path);

    private static native int nativeSwitchLora4(long instanceId, OaaManifestK oaaManifestK, int index);

    /**
     * Creates an instance only while the handle is negative, so later calls keep the first one.
     * For example, buildIfNeed(TYPE_INFER_LLM) followed by buildIfNeed(TYPE_INFER_MLLM) keeps the
     * LLM instance and ignores the second type. Whatever nativeCreateInstance returns is stored,
     * so a negative return lets the next call try again.
     */
    public void buildIfNeed(int type) {
        if (this.mNativeInstanceId.get() < 0) {
            this.mNativeInstanceId.set(nativeCreateInstance(type));
        }
    }

    /**
     * Returns the native object for input slot index; the index is not checked on the Java side.
     */
    @Override // com.oplus.rensalia.oapoaa.infer.InferApiK
    public Object getInputPtr(int index) {
        return nativeGetInputPtr(this.mNativeInstanceId.get(), index);
    }

    @Override // com.oplus.rensalia.oapoaa.infer.InferApiK
    public Object getOutputPtr(int index) {
        return nativeGetOutputPtr(this.mNativeInstanceId.get(), index);
    }

    @Override // com.oplus.rensalia.oapoaa.infer.InferApiK
    public int llmGetMaxSupportLen() {
        return nativeLlmGetMaxSupportLen(this.mNativeInstanceId.get());
    }

    @Override // com.oplus.rensalia.oapoaa.infer.InferApiK
    public int llmGetTokenSize(String content) {
        return nativeLlmGetTokenSize(this.mNativeInstanceId.get(), content);
    }

    /**
     * The single-argument prepare goes to nativePrepare, while the two-argument form goes to
     * nativePrepare2 with an extra stream-mode int.
     */
    @Override // com.oplus.rensalia.oapoaa.infer.InferApiK
    public int prepare(OaaCreateParamK paramK) {
        return nativePrepare(this.mNativeInstanceId.get(), paramK);
    }

    /**
     * Destroys the current instance and returns the native status. The handle is read before it is
     * reset, so two releases in a row pass -1 to nativeDestroyInstance the second time.
     */
    public int release() {
        int nativeDestroyInstance = nativeDestroyInstance(this.mNativeInstanceId.get());
        // Setting the handle back to -1 lets buildIfNeed create a new instance and stops later
        // calls from reusing the destroyed handle.
        this.mNativeInstanceId.set(-1);
        return nativeDestroyInstance;
    }

    @Override // com.oplus.rensalia.oapoaa.infer.InferApiK
    public int reset() {
        return nativeReset(this.mNativeInstanceId.get());
    }

    @Override // com.oplus.rensalia.oapoaa.infer.InferApiK
    public int resume(String content, int length) {
        return nativeResume(this.mNativeInstanceId.get(), content, length);
    }

    /**
     * The no-argument run goes to nativeRun, and the other overloads go to nativeRun2 through
     * nativeRun7 according to their argument lists.
     */
    @Override // com.oplus.rensalia.oapoaa.infer.InferApiK
    public int run() {
        return nativeRun(this.mNativeInstanceId.get());
    }

    @Override // com.oplus.rensalia.oapoaa.infer.InferApiK
    public int suspend() {
        return nativeSuspend(this.mNativeInstanceId.get());
    }

    /**
     * The switchLora overloads are chosen by their arguments: manifest and index go to
     * nativeSwitchLora4, manifest, index and sample parameters go to nativeSwitchLora2, a path
     * alone goes to nativeSwitchLora3, and path, virtual name and sample parameters go to
     * nativeSwitchLora.
     */
    @Override // com.oplus.rensalia.oapoaa.infer.InferApiK
    public int switchLora(OaaManifestK oaaManifestK, int index) {
        return nativeSwitchLora4(this.mNativeInstanceId.get(), oaaManifestK, index);
    }

    @Override // com.oplus.rensalia.oapoaa.infer.InferApiK
    public int prepare(OaaCreateParamK paramK, int startLLMStreamMode) {
        return nativePrepare2(this.mNativeInstanceId.get(), paramK, startLLMStreamMode);
    }

    @Override // com.oplus.rensalia.oapoaa.infer.InferApiK
    public int run(Object pixelBuffer, Object config) {
        return nativeRun5(this.mNativeInstanceId.get(), pixelBuffer, config);
    }

    @Override // com.oplus.rensalia.oapoaa.infer.InferApiK
    public int switchLora(OaaManifestK oaaManifestK, int index, LlmSampleParamK llmSampleParamK) {
        return nativeSwitchLora2(this.mNativeInstanceId.get(), oaaManifestK, index, llmSampleParamK);
    }

    /**
     * The callback object goes to native code together with the frame package, and this class
     * never calls onCallback itself.
     */
    @Override // com.oplus.rensalia.oapoaa.infer.InferApiK
    public int run(String content, LlmCallbackK callback, FramePackage info) {
        return nativeRun3(this.mNativeInstanceId.get(), content, callback, info);
    }

    @Override // com.oplus.rensalia.oapoaa.infer.InferApiK
    public int switchLora(String path) {
        return nativeSwitchLora3(this.mNativeInstanceId.get(), path);
    }

    @Override // com.oplus.rensalia.oapoaa.infer.InferApiK
    public int run(String content, LlmCallbackK callback, FramePackage info, int type) {
        return nativeRun6(this.mNativeInstanceId.get(), content, callback, info, type);
    }

    @Override // com.oplus.rensalia.oapoaa.infer.InferApiK
    public int switchLora(String path, String virtualName, LlmSampleParamK sampleParam) {
        return nativeSwitchLora(this.mNativeInstanceId.get(), path, virtualName, sampleParam);
    }

    /**
     * The caller's StringBuilder reaches native code as the same object, so any text written into
     * it is visible to the caller once the call returns.
     */
    @Override // com.oplus.rensalia.oapoaa.infer.InferApiK
    public int run(String content, StringBuilder sb) {
        return nativeRun2(this.mNativeInstanceId.get(), content, sb);
    }

    @Override // com.oplus.rensalia.oapoaa.infer.InferApiK
    public int run(String content, StringBuilder sb, int type) {
        return nativeRun7(this.mNativeInstanceId.get(), content, sb, type);
    }

    /**
     * The embedding, a list of float lists, is passed with an untyped config object, and neither
     * is checked here.
     */
    @Override // com.oplus.rensalia.oapoaa.infer.InferApiK
    public int run(String content, List<List<Float>> embedding, Object config, StringBuilder sb) {
        return nativeRun4(this.mNativeInstanceId.get(), content, embedding, config, sb);
    }
}
