/*
 * Holds one eagerly created instance that keeps the Context given by init and answers stage
 * callbacks from native code. onStage only logs and returns the no-error code, whatever params and
 * stage hold.
 */
package com.oplus.aiunit.jni;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import androidx.annotation.Keep;

import com.oplus.aiunit.core.ParamPackage;
import com.oplus.aiunit.core.protocol.common.ErrorCode;
import com.oplus.rensalia.plugin.base.util.PluginLog;

import java.io.File;

@Keep
public class JNIEngineDex {
    private static final String TAG = "JNIEngineDex";
    @SuppressLint("StaticFieldLeak")
    private static final JNIEngineDex instance = new JNIEngineDex();
    private Context mContext;

    private JNIEngineDex() {}

    public static JNIEngineDex getInstance() {
        return instance;
    }

    /**
     * On API levels above TIRAMISU, marks a writable file read-only and logs whether that worked.
     * Exceptions are logged rather than thrown, and older levels leave the file untouched.
     */
    private void readOnly(String path) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            try {
                File file = new File(path);
                if (file.canWrite()) {
                    boolean result = file.setReadOnly();
                    PluginLog.d(TAG, "readOnly " + result);
                }
            } catch (Exception e) {
                PluginLog.e(TAG, "readOnly err. " + e);
            }
        }
    }

    public void init(Context context) {
        mContext = context;
    }

    @Keep
    public int onStage(ParamPackage params, String stage) {
        PluginLog.d(TAG, "onStage detecting dex");
        return ErrorCode.kErrorNone.value();
    }
}
