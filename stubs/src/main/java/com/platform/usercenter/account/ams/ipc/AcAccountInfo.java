/* Stand-in for the account SDK record com.platform.usercenter.account.ams.ipc.AcAccountInfo, which no registry serves: the signed-in account's ssoid, account name and user name. */
package com.platform.usercenter.account.ams.ipc;

public class AcAccountInfo {
    private final String ssoid;
    private final String accountName;
    private final String userName;

    public AcAccountInfo(String ssoid, String accountName, String userName) {
        this.ssoid = ssoid;
        this.accountName = accountName;
        this.userName = userName;
    }

    public String getSsoid() {
        return ssoid;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getUserName() {
        return userName;
    }
}
