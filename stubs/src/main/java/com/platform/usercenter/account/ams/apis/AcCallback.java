/* Stand-in for the account SDK callback com.platform.usercenter.account.ams.apis.AcCallback, which no registry serves: receives the result of an account request. */
package com.platform.usercenter.account.ams.apis;

public interface AcCallback<T> {
    void call(T result);
}
