/*
 * Declares one request with no parameters whose reply is typed as AcCommonResponse with an
 * AcGetInitHostResponse payload. The Keep annotation stops code shrinkers from removing or
 * renaming the interface.
 */
package com.oplus.account.netrequest.service;

import androidx.annotation.Keep;

import http.HttpPost;

import com.oplus.account.netrequest.annotation.AcIgnoreIntercept;
import com.oplus.account.netrequest.annotation.AcNeedEncrypt;
import com.oplus.account.netrequest.bean.AcGetInitHostResponse;
import com.oplus.account.netrequest.bean.AcCommonResponse;
import com.oplus.account.netrequest.intercepter.AcHostConfigInterceptor;

import retrofit2.Call;

/**
 * 初始化 专用
 */
@Keep
public interface AcInnerRequestService {

    /**
     * Returns a retrofit2 Call, so nothing is sent until the caller runs execute or enqueue on it.
     */
    @HttpPost("/config-web/domain-config")
    @AcIgnoreIntercept({AcHostConfigInterceptor.class})
    @AcNeedEncrypt(version = "v1")
    Call<AcCommonResponse<AcGetInitHostResponse, Object>> requestInitHostConfig();

}
