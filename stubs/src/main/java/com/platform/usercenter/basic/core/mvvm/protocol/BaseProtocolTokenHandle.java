/*
 * Stand-in for the account SDK's signed-in request handler
 * com.platform.usercenter.basic.core.mvvm.protocol.BaseProtocolTokenHandle, which no registry serves.
 * Sign-in is not rebuilt (the account stand-in answers for it): no account request is made, so a
 * result dispatched to a handler reaches no one.
 */
package com.platform.usercenter.basic.core.mvvm.protocol;

public class BaseProtocolTokenHandle {

    public static void dispatchResult(BaseProtocolTokenHandle handle, Object result) {
    }
}
