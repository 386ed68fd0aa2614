/*
 * Stand-in for the account SDK's service com.platform.account.net.netrequest.service.CloudInnerService,
 * which no registry serves: only the call the program makes, the dynamic host config request.
 */
package com.platform.account.net.netrequest.service;

import com.platform.account.net.netrequest.bean.DynamicHostRequest;
import com.platform.account.net.netrequest.bean.DynamicHostResponse;
import com.platform.account.net.netrequest.uc.CoreResponse;

import retrofit2.Call;

public interface CloudInnerService {
    Call<CoreResponse<DynamicHostResponse>> getDynamicHostConfig(DynamicHostRequest request);
}
