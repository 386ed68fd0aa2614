/* Stand-in for the account SDK log switch com.platform.usercenter.common.util.AcLogUtil, which no registry serves: holds whether the SDK's debug logging is on; its info lines go to android.util.Log. */
package com.platform.usercenter.common.util;

import android.util.Log;

public class AcLogUtil {
    private static volatile boolean sDebug;

    public static void switchDebug(boolean debug) {
        sDebug = debug;
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
