/*
 * Stand-in for the vendor system service com.oplus.multiuser.OplusMultiUserManager, which no
 * registry serves: only the members the program calls. A device without the vendor's system clone
 * users has none, so no user id is one.
 */
package com.oplus.multiuser;

public final class OplusMultiUserManager {

    private static final OplusMultiUserManager INSTANCE = new OplusMultiUserManager();

    private OplusMultiUserManager() {
    }

    public static OplusMultiUserManager getInstance() {
        return INSTANCE;
    }

    public boolean isMultiSystemUserId(int userId) {
        return false;
    }
}
