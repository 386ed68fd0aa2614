/*
 * Retrofit interface that posts a list of log strings to log/upload with Timestamp, Random-Number,
 * Package and Sign headers. Each method returns a Call wrapping a CoreResponse, which the caller
 * must run.
 */
package com.platform.usercenter.account.ams.apis

import com.platform.account.net.netrequest.annotation.NoDynamicHost
import com.platform.account.net.netrequest.annotation.NoIntercept
import com.platform.account.net.netrequest.uc.CoreResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import status.StatusManager

interface LogUploadApi {
    /**
     * Both methods share the path, headers and nullable body, and both carry NoIntercept for
     * StatusManager; they differ only by the NoDynamicHost marker on the second.
     */
    @NoIntercept(StatusManager::class)
    @POST("log/upload")
    fun uploadByDynamicHost(
        @Header("Timestamp") timestamp: Long,
        @Header("Random-Number") randomNum: Int,
        @Header("Package") packageName: String?,
        @Header("Sign") sign: String,
        @Body dynamicLog: List<String>?
    ): Call<CoreResponse<Any>>

    @NoDynamicHost
    @NoIntercept(StatusManager::class)
    @POST("log/upload")
    fun uploadByNoDynamicHost(
        @Header("Timestamp") timestamp: Long,
        @Header("Random-Number") randomNum: Int,
        @Header("Package") packageName: String?,
        @Header("Sign") sign: String,
        @Body dynamicLog: List<String>?
    ): Call<CoreResponse<Any>>
}
