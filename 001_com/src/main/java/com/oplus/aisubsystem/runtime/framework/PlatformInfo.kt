/*
 * Creating an instance runs JNIMain.setupJni().
 */
package com.oplus.aisubsystem.runtime.framework

import com.oplus.aisubsystem.runtime.framework.jni.JNIMain

class PlatformInfo {
    init {
        JNIMain.setupJni()
    }

    companion object
}
