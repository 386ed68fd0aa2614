/* Stand-in for the account SDK log switch com.platform.usercenter.common.util.AcLogUtil, which no registry serves: holds whether the SDK's debug logging is on. */
package com.platform.usercenter.common.util;

public class AcLogUtil {
    private static volatile boolean sDebug;

    public static void switchDebug(boolean debug) {
        sDebug = debug;
    }
}
