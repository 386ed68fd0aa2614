/*
 * Stand-in for the account SDK's answer envelope com.platform.account.net.netrequest.uc.CoreResponse,
 * which no registry serves: only the member the program reads, the answer's data.
 */
package com.platform.account.net.netrequest.uc;

public class CoreResponse<T> {
    public T data;
}
