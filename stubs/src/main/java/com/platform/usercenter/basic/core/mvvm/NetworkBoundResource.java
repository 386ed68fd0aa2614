/*
 * Stand-in for the account SDK's cached request resource
 * com.platform.usercenter.basic.core.mvvm.NetworkBoundResource, which no registry serves. Sign-in is
 * not rebuilt (the account stand-in answers for it): no page observes an account request here, so
 * an answer handed to a resource reaches no one.
 */
package com.platform.usercenter.basic.core.mvvm;

public class NetworkBoundResource {

    public static void handleResponse(NetworkBoundResource resource, ApiResponse response) {
    }
}
