/* Stand-in for the account SDK status type com.platform.usercenter.common.constants.AccountLoginStatus, which no registry serves: whether an account is signed in. */
package com.platform.usercenter.common.constants;

public enum AccountLoginStatus {
    LOGIN,
    NOT_LOGIN
}
