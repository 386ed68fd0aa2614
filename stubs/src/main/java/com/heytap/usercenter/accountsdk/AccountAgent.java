/* Stand-in for the legacy account SDK entry com.heytap.usercenter.accountsdk.AccountAgent, which no registry serves: no sign-in is ever made through it, so it has no token to give and answers with an empty one. */
package com.heytap.usercenter.accountsdk;

import android.content.Context;

public class AccountAgent {
    public static String getToken(Context context, String appCode) {
        return "";
    }
}
