/* Stand-in for the account SDK's sell-mode helper com.heytap.usercenter.wrapper.SellModeWrapperHelper, which no registry serves: it keeps the application context it is registered with; there is no account service behind it. */
package com.heytap.usercenter.wrapper;

import android.content.Context;

public class SellModeWrapperHelper {
    private static Context sContext;

    public static synchronized void register(Context context) {
        sContext = context == null ? null : context.getApplicationContext();
    }
}
