/* Stand-in for the push SDK entry com.heytap.msp.push.HeytapPushManager, which no registry serves: it keeps the context, the app's keys and the result callback it is given; there is no push server, so it registers nothing and calls nothing back on its own. */
package com.heytap.msp.push;

import android.content.Context;

import com.heytap.msp.push.callback.ICallBackResultService;

public class HeytapPushManager {
    private static Context sContext;
    private static boolean sDebug;
    private static String sAppKey;
    private static String sAppSecret;
    private static ICallBackResultService sCallback;

    public static synchronized void init(Context context, boolean debug) {
        sContext = context == null ? null : context.getApplicationContext();
        sDebug = debug;
    }

    public static synchronized void register(Context context, String appKey, String appSecret,
            ICallBackResultService callback) {
        if (sContext == null && context != null) {
            sContext = context.getApplicationContext();
        }
        sAppKey = appKey;
        sAppSecret = appSecret;
        sCallback = callback;
    }
}
