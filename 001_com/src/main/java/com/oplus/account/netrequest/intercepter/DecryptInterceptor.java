/*
 * Decrypts the body of a response to a request for which g.i yields an AcNeedEncrypt, and turns it
 * back into readable JSON. The request is sent first and only then are the checks made, so the
 * network call happens even when the body is left alone. A body that passes is read as Base64
 * text, decrypted with AES in CTR mode using the fixed key and IV from CryptoConstants, and put
 * into a copy of the response typed as UTF-8 JSON.
 */
package com.oplus.account.netrequest.intercepter;

import android.text.TextUtils;
import android.util.Base64;

import com.garberex.appcompat.animation.g;
import com.google.common.collect.m1;
import com.oplus.account.netrequest.annotation.AcNeedEncrypt;

import java.io.IOException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import crypto3.CryptoConstants;

/**
 * 拦截器
 * * 过滤 包含注解的API
 * * 解密返回数据
 *
 */
public final class DecryptInterceptor extends BaseInterceptor {
    private static final String TAG = "AcIntercept.Decrypt";
    /**
     * AES密钥
     */
    public static final byte[] aesKey = CryptoConstants.AES_KEY;

    /**
     * 密钥偏移量
     */
    public static final byte[] aesIv = CryptoConstants.AES_IV;

    /**
     * 响应体类型 json
     */
    public final MediaType jsonMediaType = MediaType.parse("application/json; charset=UTF-8");

    /**
     * 拦截器拦截请求进入入口
     *
     * @param chain 请求队列
     * @return response
     */
    @Override
    public final Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        if (isIgnoreIntercept(request)) {
            m1.h(TAG, "ignore intercept!");
            return chain.proceed(request);
        }

        //先执行请求获取响应
        Response response = chain.proceed(request);

        // The checks below run on a response already fetched, so skipping them returns the
        // server's reply as it came.
        AcNeedEncrypt needEncryptAnnotation = g.i(request, AcNeedEncrypt.class);
        if (needEncryptAnnotation == null) {
            //未使用加密注解则直接进行后续流程
            m1.h(TAG, "ignore intercept! AcNeedEncrypt null");
            return response;
        }
        //debug模式拦截跳过
        if (isDebugSkipInterceptor(request)) {
            m1.h(TAG, "ignore intercept! debug skip");
            return response;
        }

        //服务器返回错误码不进行处理
        if (response != null && 233 != response.code()) {
            // Only responses whose code is neither 233 nor 222 are decrypted; a 222 reply is
            // returned untouched without the log below, while 233 and null responses reach the
            // else branch.
            if (222 != response.code()) {
                // string() reads the whole body and uses it up, which is why a new body is built
                // below instead of passing the old one on.
                String orginStr = response.body().string();
                String decryptedBody = "";
                try {

                    byte[] base64Data = Base64.decode(orginStr, Base64.NO_WRAP);

                    SecretKeySpec keySpec = new SecretKeySpec(aesKey, "AES");
                    // CTR is a stream mode with no padding, so the plain text has exactly as many
                    // bytes as the decoded cipher text.
                    Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
                    cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(aesIv));
                    byte[] decryptData = cipher.doFinal(base64Data);
                    decryptedBody = new String(decryptData, CryptoConstants.CHARSET);
                } catch (Exception e) {
                    m1.f("AcIntercept.Aes", "decrypt base64Data:" + orginStr);
                    m1.f("AcIntercept.Aes", "decrypt Exception:" + e.getMessage());
                    e.printStackTrace();
                    // Any failure in Base64 decoding or decryption ends the call with an
                    // IOException rather than handing the caller the undecrypted text.
                    throw new IOException("decrypt response failed", e);
                }
                // An empty result is only logged; it still replaces the body, giving the caller an
                // empty JSON body.
                if (TextUtils.isEmpty(decryptedBody)) {
                    m1.f(TAG, "intercept decryptedBody is empty");
                }

                ResponseBody newResponseBody = ResponseBody.create(jsonMediaType, decryptedBody);
                // The rebuilt response keeps the original status code and headers and changes only
                // the body.
                response = response.newBuilder().body(newResponseBody).build();
            }
        } else {
            m1.h(TAG, "not intercept!, response http code is: " + (response != null ? response.code() : "null"));
        }
        return response;
    }

}
