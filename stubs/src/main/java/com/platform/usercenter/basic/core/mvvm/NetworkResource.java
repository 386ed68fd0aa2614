/*
 * Stand-in for the account SDK's request resource com.platform.usercenter.basic.core.mvvm.NetworkResource,
 * which no registry serves. Sign-in is not rebuilt (the account stand-in answers for it): no page
 * observes an account request here, so an answer dispatched to a resource reaches no one.
 */
package com.platform.usercenter.basic.core.mvvm;

public class NetworkResource {

    public static void dispatchResponse(NetworkResource resource, ApiResponse response) {
    }
}
