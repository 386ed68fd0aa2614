/* Stand-in for the vendor open-identifier SDK com.oplus.stdid.sdk.StdIDSDK, which no registry serves: the identifiers come from a vendor system service that is not present, so it reports itself unsupported and hands out no identifiers. */
package com.oplus.stdid.sdk;

import android.content.Context;

import com.oplus.stdid.bean.StdIDInfo;

public final class StdIDSDK {

    private StdIDSDK() {
    }

    public static void init(Context context) {
    }

    public static boolean isSupported() {
        return false;
    }

    public static String getDUID(Context context) {
        return "";
    }

    public static StdIDInfo getStdIds(Context context, int types) {
        StdIDInfo info = new StdIDInfo();
        if ((types & StdIDInfo.Type_DUID) != 0) {
            info.duid = getDUID(context);
        }
        return info;
    }

    public static boolean getOUIDStatus(Context context) {
        return false;
    }

    public static String getOUID(Context context) {
        return "";
    }

    public static void clear(Context context) {
    }
}
