/*
 * Stand-in for the vendor system wrapper com.oplus.wrapper.os.UserHandle, which no registry
 * serves: only the member the program calls, handing on to android.os.UserHandle.
 */
package com.oplus.wrapper.os;

public final class UserHandle {

    private UserHandle() {
    }

    public static int myUserId() {
        return android.os.UserHandle.myUserId();
    }
}
