/*
 * Reads the cached auth response for an app id. It returns a success response carrying that data,
 * or a not-authorized response with its remark when nothing is cached.
 */
package com.calnotec

import android.content.Context
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse
import com.platform.usercenter.account.ams.ipc.AuthResponse
import com.platform.usercenter.account.ams.ipc.ResponseEnum
import com.platform.usercenter.common.util.AcLogUtil
import com.platform.usercenter.common.util.AcRequestHelper

class AcAuthApi {
    fun getLocalAuthResponse(context: Context, appId: String): AcApiResponse<AuthResponse> {
        // Reads the "AuthLocal" store for appId. AuthCallback passes this same store name and app
        // id on NET_AUTH_EXPIRED.
        val localCache = AcRequestHelper.a<AuthResponse>(context, "AuthLocal", appId, AuthResponse::class.java)
        AcLogUtil.i("AcAuthApi", "getLocalAuthResponse cache is null ? ${localCache == null}")
        return if (localCache != null) {
            AcApiResponse(ResponseEnum.SUCCESS.code, data = localCache)
        } else {
            AcApiResponse(ResponseEnum.ERROR_NOT_AUTH.code, ResponseEnum.ERROR_NOT_AUTH.remark)
        }
    }

    companion object {
        /**
         * A shared, mutable, nullable slot that starts null; nothing in this class assigns or
         * reads it.
         */
        @Deprecated("")
        var recorder: ApiTraceRecorder? = null
    }
}
