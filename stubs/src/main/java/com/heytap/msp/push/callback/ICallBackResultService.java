/* Stand-in for the push SDK callback com.heytap.msp.push.callback.ICallBackResultService, which no registry serves: receives the results of register, unregister and the status requests. */
package com.heytap.msp.push.callback;

public interface ICallBackResultService {
    void onRegister(int responseCode, String registerID, String packageName, String miniPackageName);

    void onUnRegister(int responseCode, String packageName, String miniPackageName);

    void onGetPushStatus(int responseCode, int status);

    void onGetNotificationStatus(int responseCode, int status);

    void onSetPushTime(int responseCode, String pushTime);

    void onError(int errorCode, String message, String packageName, String miniPackageName);
}
