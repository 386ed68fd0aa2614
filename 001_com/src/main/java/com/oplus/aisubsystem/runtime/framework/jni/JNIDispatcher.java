/*
 * Routes work from Java into a native library and handles suspension of OAP inferences. process
 * reads the detector type from a frame package. It either passes the package unchanged to native
 * processing or, for OAP detectors, tags it with its id, attaches suspend callbacks from
 * JNISuspendCallbackHandler according to the two static modes, and runs native inference.
 * Afterwards it records an error if JNISuspendStatusManager reports that detector as suspended.
 * Both the reset in process and the suspension in suspend reach the same handler, passing the
 * detector id as a string.
 */
package com.oplus.aisubsystem.runtime.framework.jni;

import android.os.RemoteException;
import android.os.Trace;

import androidx.annotation.Keep;

import com.oplus.aisubsystem.runtime.framework.jni.JNIConstants.SuspendDecodingMode;
import com.oplus.aisubsystem.runtime.framework.jni.JNIConstants.SuspendPipelineMode;
import com.oplus.rensalia.base.utils.LogUtil;
import com.oplus.aiunit.core.FramePackage;
import com.oplus.aiunit.core.ParamPackage;
import com.oplus.aiunit.core.callback.IProcessCallback;
import com.oplus.aiunit.urt.base.UnitInstaller;

@Keep
public class JNIDispatcher {

    private static final String TAG = "JNIDispatcher";
    /**
     * Both modes are private and never reassigned in this class, so every call uses ENABLE for the
     * pipeline and COMPATIBLE for decoding.
     */
    private static SuspendPipelineMode sSuspendPipelineMode = SuspendPipelineMode.ENABLE;
    private static SuspendDecodingMode sSuspendDecodingMode = SuspendDecodingMode.COMPATIBLE;

    /**
     * Returns true when the package carries an only_suspend value of 1 or more, after passing that
     * value to suspend as its policy. A value above 2 still returns true and stops process,
     * although suspend then acts on neither mode.
     */
    private static boolean checkExternalSuspendSignal(FramePackage data, int detector) {
        int param = data.getParamInt(JNIConstants.KEY_ONLY_SUSPEND);
        LogUtil.i(TAG, "process, only_suspend: " + param);
        if (param < 1) {
            return false;
        }
        suspend(String.valueOf(detector), param);
        return true;
    }

    public static void collectByMemory() {
        LogUtil.i(TAG, "collectByMemory");
        nativeCollectByMemory();
    }

    public static void config(ParamPackage params) {
        LogUtil.i(TAG, "config, paramPackage: " + params);
        Trace.beginSection("nativeConfig");
        nativeConfig(params);
        Trace.endSection();
    }

    public static void destroy() {
        LogUtil.i(TAG, "destroy");
        nativeDestroy();
    }

    public static void infer(FramePackage inputData) {
        LogUtil.i(TAG, "infer, framePackage: " + inputData);
        Trace.beginSection("nativeInfer");
        nativeInfer(inputData);
        Trace.endSection();
    }

    /**
     * Detector types are split by range: 0, negative values and values of OAA_MASK or more, such
     * as 16777216, go straight to nativeProcess. A value such as 7 takes the OAP path, where the
     * callbacks must be attached before infer so they are in the package it receives.
     */
    public static void process(FramePackage data) throws RemoteException {
        Trace.beginSection("nativeProcess");
        int detector = data.getParamInt(JNIConstants.KEY_DETECTOR_TYPE);
        if (detector <= 0 || detector >= JNIConstants.OAA_MASK) {
            LogUtil.i(TAG, "process, unit detector: " + detector);
            nativeProcess(data);
        } else {
            LogUtil.i(TAG, "process, transfer to infer for oap: " + detector);
            // The early return closes the trace section itself, because the section begun above
            // must be ended on this thread before leaving.
            if (checkExternalSuspendSignal(data, detector)) {
                Trace.endSection();
                return;
            }
            data.setParam(JNIConstants.KEY_OAP_ID, detector);
            processPipeline(sSuspendPipelineMode, data, detector);
            processDecoding(sSuspendDecodingMode, data, detector);
            infer(data);
            JNISuspendStatusManager statusMgr = JNISuspendStatusManager.getInstance();
            // The status is checked only after infer returns. A true status is reported to the
            // caller by writing error code 353 into the package's parameters.
            if (statusMgr.getStatus(String.valueOf(detector))) {
                data.getParamPackage().setParam("package::error_code", 353);
            }
        }
        Trace.endSection();
    }

    /**
     * With the fixed COMPATIBLE mode this always runs. It stores the decoding callback under a key
     * built from the callback's name and calls resetInfer for the detector, which processPipeline
     * has just done as well.
     */
    private static void processDecoding(SuspendDecodingMode mode, FramePackage data, int detector) throws RemoteException {
        if (mode == SuspendDecodingMode.COMPATIBLE) {
            LogUtil.i(TAG, "processDecoding COMPATIBLE, enable suspend and add suspend callback");
            JNISuspendCallbackHandler suspendCallbackHandler = JNISuspendCallbackHandler.getInstance();
            IProcessCallback suspendDecodingCallback = suspendCallbackHandler.getSuspendDecodingCallback();
            data.setParam("callback::" + suspendDecodingCallback.name(), suspendDecodingCallback);
            suspendCallbackHandler.resetInfer(String.valueOf(detector));
        }
    }

    private static void processPipeline(SuspendPipelineMode mode, FramePackage data, int detector) throws RemoteException {
        if (mode == SuspendPipelineMode.ENABLE) {
            LogUtil.i(TAG, "processPipeline ENABLE, enable suspend and add suspend callback");
            JNISuspendCallbackHandler suspendCallbackHandler = JNISuspendCallbackHandler.getInstance();
            IProcessCallback suspendPipelineCallback = suspendCallbackHandler.getSuspendPipelineCallback();
            data.setParam("callback::" + suspendPipelineCallback.name(), suspendPipelineCallback);
            suspendCallbackHandler.resetInfer(String.valueOf(detector));
        }
    }

    private static native void nativeCollectByMemory();

    private static native void nativeConfig(ParamPackage data);

    private static native void nativeDestroy();

    private static native void nativeInfer(FramePackage inputData);

    private static native void nativeProcess(FramePackage data);

    private static native void nativeSetUnitInstaller(UnitInstaller unitInstaller);

    public static void setUnitInstaller(UnitInstaller unitInstaller) {
        LogUtil.i(TAG, "setUnitInstaller");
        nativeSetUnitInstaller(unitInstaller);
    }

    /**
     * Policy 1 suspends the pipeline only and policy 2 suspends the pipeline and decoding; any
     * other value only logs. With the fixed modes, policy 2 calls suspendInfer twice for the same
     * detector, once from each helper.
     */
    public static void suspend(String detector, int suspendMode) {
        LogUtil.i(TAG, "suspend, oapId: " + detector + ", policy: " + suspendMode);
        Trace.beginSection("suspend");
        if (suspendMode == 1) {
            suspendPipeline(sSuspendPipelineMode, detector);
        } else if (suspendMode == 2) {
            suspendPipeline(sSuspendPipelineMode, detector);
            suspendDecoding(sSuspendDecodingMode, detector);
        }
        Trace.endSection();
    }

    private static void suspendDecoding(SuspendDecodingMode mode, String detector) {
        if (mode == SuspendDecodingMode.COMPATIBLE) {
            LogUtil.i(TAG, "suspendDecoding COMPATIBLE, update suspend status for decoding checking");
            JNISuspendCallbackHandler.getInstance().suspendInfer(detector);
        }
    }

    private static void suspendPipeline(SuspendPipelineMode mode, String detector) {
        if (mode == SuspendPipelineMode.ENABLE) {
            LogUtil.i(TAG, "suspendPipeline ENABLE, update suspend status for pipeline checking");
            JNISuspendCallbackHandler.getInstance().suspendInfer(detector);
        }
    }
}
