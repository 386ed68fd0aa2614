/* Stand-in for the account SDK result record com.platform.usercenter.account.ams.apis.beans.AcApiResponse, which no registry serves: a result code (0 for success, 1 when no account is signed in), its message and the data. */
package com.platform.usercenter.account.ams.apis.beans;

public class AcApiResponse<T> {
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_NOT_LOGIN = 1;

    private final int code;
    private final String msg;
    private final T data;

    public AcApiResponse(int code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }

    public boolean isSuccess() {
        return code == CODE_SUCCESS;
    }
}
