/*
 * Passes each request that is not ignored down the chain. When the HTTP status is 222 and a body
 * is present, it Base64-decodes the body and turns the bytes into a lowercase hex string. It saves
 * that string in NetRequestPrefs under "key_rsa_pubkey", clears PushUtils.rsaKeyInvalid, then
 * sends a rebuilt copy of the request once more and returns that second response. Any other
 * status, a missing body or an empty hex string returns the first response unchanged.
 */
package com.oplus.account.netrequest.intercepter;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.common.collect.m1;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import crypto3.NetRequestPrefs;
import crypto3.PushUtils;

/**
 * 处理返回222逻辑的拦截器
 * 1.1 定义：该拦截器主要负责判断服务器返回的Response中的Code是否为222 \;
 * 1.2 如果Code为222，则会解析该Response并继续进行之后的请求重试 \;
 * 1.3 重试的请求，是在该拦截器中执行的，重试那次的Response才会被回调 \;
 * 1.4 前提，该拦截器位于所有业务拦截器的前面，解析Response成功后，继续放行提交请求，重试之后返回的Response：\;
 * 1.4.1 会让之前业务拦截器的拦截过程无效
 */
public final class AcCode222Interceptor extends BaseInterceptor {

    private static final String TAG = "AcIntercept.Code222";

    public Context context;

    @Nullable
    @Override
    public Response intercept(@NonNull Interceptor.Chain chain) throws IOException {
        Request originalRequest = chain.request();
        if (isIgnoreIntercept(originalRequest)) {
            m1.h(TAG, "ignore intercept!");
            return chain.proceed(originalRequest);
        }
        // The first attempt always goes out; only its status decides whether a retry happens.
        Response response = chain.proceed(originalRequest);
        if (response != null && 222 == response.code()) {
            if (response.body() == null) {
                m1.h(TAG, "Server Code 222 but body null return.");
                return response;
            }
            // 获取返回的公钥
            byte[] data = Base64.decode(response.body().bytes(), Base64.NO_WRAP);
            StringBuilder bf = new StringBuilder("");
            for (int i = 0; i < data.length; i++) {
                // Masking with 0xFF maps a negative byte into 0..255, so byte -1 gives "ff" rather
                // than a sign-extended value; the padding below turns byte 10 into "0a", so every
                // byte yields exactly two characters.
                String item = Integer.toHexString(data[i] & 0xFF);
                if (item.length() == 1) {
                    item = "0" + item;
                }
                bf.append(item);
            }
            String publicKey = bf.toString();
            // The string is empty only when the decoded array has no bytes, such as for an empty
            // body.
            if (TextUtils.isEmpty(publicKey)) {
                m1.h(TAG, "decode key failed then return");
                return response;
            }

            // 写入rsa公钥到sp
            Context context = this.context;
            // The prefs write and the flag reset happen together while holding the PushUtils class
            // lock, so other code that takes that lock sees both or neither.
            synchronized (PushUtils.class) {
                if (!TextUtils.isEmpty(publicKey)) {
                    m1.h("AcIntercept.Rsa", "setNetRequestRsaPublicKey success:" + Thread.currentThread());
                    SharedPreferences.Editor editor = NetRequestPrefs.getInstance(context).editor;
                    editor.putString("key_rsa_pubkey", publicKey);
                    // commit writes synchronously, so the key is stored before the retried request
                    // goes out.
                    editor.commit();
                    PushUtils.rsaKeyInvalid = false;
                }
            }

            m1.h(TAG, "Server Code 222 create newRequest proceed request.");
            // newBuilder().build() copies the URL, headers and body; the retry is proceeded once
            // from here, so a second 222 is returned as is.
            Request newRequest = originalRequest.newBuilder().build();
            return chain.proceed(newRequest);
        } else {
            m1.h(TAG, "not intercept!, response http code is: "
                    + ((response != null) ? (Object) response.code() : "null"));
            return response;
        }
    }
}
