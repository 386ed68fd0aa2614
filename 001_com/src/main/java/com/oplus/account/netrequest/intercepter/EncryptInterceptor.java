/*
 * Encrypts the body of a POST request before it is sent when g.i yields both an AcNeedEncrypt and
 * an HttpPost for it, and leaves every other request as it came. The body is read out as UTF-8 and
 * encrypted with AES using the key and IV from CryptoConstants. The key and the IV are each
 * encrypted with an RSA public key that PushUtils supplies as a hex string. The three results are
 * joined with dots to form the new JSON body. Unlike the decrypt side, every check here runs
 * before chain.proceed, and each path calls it once.
 */
package com.oplus.account.netrequest.intercepter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.garberex.appcompat.animation.g;
import com.google.common.collect.m1;
import com.oplus.account.netrequest.annotation.AcNeedEncrypt;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

import http.HttpGet;
import http.HttpPost;
import crypto3.CryptoConstants;
import crypto3.PushUtils;

/**
 * 拦截器
 * * 过滤 包含注解的API
 * * 筛选其中POST方法
 * * 生成Body加密数据
 *
 */
public final class EncryptInterceptor extends BaseInterceptor {
    private static final String TAG = "AcIntercept.Encrypt";

    /**
     * Passed to PushUtils.getPublicKeyHex on each POST encryption; nothing in this class assigns
     * it.
     */
    public Context context;

    /**
     * 拦截器拦截请求进入入口
     *
     * @param chain 请求队列
     * @return response
     */
    @Override
    public final Response intercept(Interceptor.Chain chain) throws IOException {
        Request originalRequest = chain.request();
        if (isIgnoreIntercept(originalRequest)) {
            m1.h(TAG, "ignore intercept!");
            return chain.proceed(originalRequest);
        }

        AcNeedEncrypt needEncryptAnnotation = g.i(originalRequest, AcNeedEncrypt.class);
        if (needEncryptAnnotation == null) {
            //未使用加密注解则直接进行后续流程
            m1.h(TAG, "ignore intercept! AcNeedEncrypt null");
            return chain.proceed(originalRequest);
        }

        // 先判断是GET还是POST请求
        // 如果是GET请求，则直接读取request内容生成新的request，并进行后续流程
        // 如果是POST请求，则先读取body内容，进行加密，生成新的request，然后进行后续流程
        Annotation httpMethodAnno = g.i(originalRequest, HttpGet.class) != null
                ? g.i(originalRequest, HttpGet.class) :
                g.i(originalRequest, HttpPost.class);
        // HttpGet is checked before HttpPost, so when g.i yields both the request takes the GET
        // path; when it yields neither the request goes out unchanged.
        if (httpMethodAnno == null) {
            //未使用请求方法注解则直接进行后续流程
            m1.h(TAG, "ignore intercept! httpMethodAnno null");
            return chain.proceed(originalRequest);
        }
        //debug模式拦截跳过
        if (isDebugSkipInterceptor(originalRequest)) {
            m1.h(TAG, "ignore intercept! debug skip");
            return chain.proceed(originalRequest);
        }

        // GET流程
        if (httpMethodAnno instanceof HttpGet) {
            m1.h(TAG, "ignore intercept! Get Method Request");
            //读取request内容，生成新的request
            Request newRequest = originalRequest.newBuilder()
                    .get()
                    .build();
            // The GET path only rebuilds the request with method GET and no body; nothing is
            // encrypted.
            return chain.proceed(newRequest);
        }

        // POST流程
        Request newRequest;
        // request method为POST请求,需要对相关参数进行加密,所以需要进行一次修改body内容操作
        m1.h(TAG, "Post Method Request prepare to encrypt body:" + originalRequest.body());
        if (httpMethodAnno instanceof HttpPost) {
            // A POST with a null body skips encryption and falls through to send the original
            // request at the end.
            if (originalRequest.body() != null) {
                //读取request内容，生成新的request
                m1.h(TAG, "begin encrypt........");
                MediaType mediaType = MediaType.parse("application/json; charset=UTF-8");
                RequestBody requestBody = originalRequest.body();
                m1.h(TAG, "generateEncryptV1Body begin!!!!");
                byte[] aesKey = CryptoConstants.AES_KEY;
                byte[] aesIv = CryptoConstants.AES_IV;
                String result;
                try {
                    Buffer buffer = new Buffer();
                    // writeTo copies the body into an in-memory buffer so that its text can be
                    // read here without sending anything.
                    requestBody.writeTo(buffer);
                    String bodyContent = buffer.readString(StandardCharsets.UTF_8);
                    buffer.close();
                    m1.h(TAG, "read body content length is:" + bodyContent.length());
                    String publicKeyHex = PushUtils.getPublicKeyHex(context);
                    byte[] publicKeyBytes;
                    // An empty or null hex string leaves the key bytes null, which makes building
                    // the key spec below throw; the catch then turns that into an empty body.
                    if (TextUtils.isEmpty(publicKeyHex)) {
                        publicKeyBytes = null;
                    } else {
                        // 十六进制字符串转字节数组
                        String upperHex = publicKeyHex.toUpperCase();
                        // Each pair of hex digits gives one byte, so a trailing odd digit is
                        // dropped; for example "0a1f" becomes "0A1F", giving length 2 and the
                        // bytes 0x0A and 0x1F.
                        int length = upperHex.length() / 2;
                        char[] hexChars = upperHex.toCharArray();
                        publicKeyBytes = new byte[length];
                        for (int i = 0; i < length; i++) {
                            int pos = i * 2;
                            int high = (byte) "0123456789ABCDEF".indexOf(hexChars[pos]) << 4;
                            // A digit's index in the hex alphabet is its value: for "1F" the high
                            // part is 1 shifted left by 4, which is 16, and OR with F, which is
                            // 15, gives 31.
                            publicKeyBytes[i] = (byte) ((byte) "0123456789ABCDEF".indexOf(hexChars[pos + 1]) | high);
                        }
                    }
                    // 使用RSA公钥分别加密AES密钥和偏移量
                    X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
                    // The bytes are parsed as an X.509 SubjectPublicKeyInfo encoding of an RSA
                    // public key.
                    PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(keySpec);
                    Cipher keyCipher = Cipher.getInstance("RSA/NONE/OAEPPadding");
                    keyCipher.init(Cipher.ENCRYPT_MODE, publicKey);
                    String encryptedKey = Base64.encodeToString(keyCipher.doFinal(aesKey), Base64.NO_WRAP);
                    // The same key bytes are parsed a second time to build a separate cipher for
                    // the IV; the public key that results is the same.
                    X509EncodedKeySpec ivKeySpec = new X509EncodedKeySpec(publicKeyBytes);
                    PublicKey ivPublicKey = KeyFactory.getInstance("RSA").generatePublic(ivKeySpec);
                    Cipher ivCipher = Cipher.getInstance("RSA/NONE/OAEPPadding");
                    ivCipher.init(Cipher.ENCRYPT_MODE, ivPublicKey);
                    // The body has three dot-separated parts: the Base64 RSA-encrypted AES key,
                    // the Base64 RSA-encrypted IV, and then whatever CryptoConstants.aesEncrypt
                    // returns for the body text.
                    result = encryptedKey + "." + Base64.encodeToString(ivCipher.doFinal(aesIv), Base64.NO_WRAP)
                            + "." + CryptoConstants.aesEncrypt(aesKey, bodyContent, aesIv);
                    m1.h(TAG, "Encrypt result is:" + result);
                } catch (Exception e) {
                    m1.h(TAG, "generateEncryptV1Body error：" + e.getMessage());
                    e.printStackTrace();
                    // On any failure the request is still sent, with an empty string as its body.
                    result = "";
                }
                RequestBody newRequestBody = RequestBody.create(mediaType, result);
                newRequest = originalRequest.newBuilder()
                        .post(newRequestBody)
                        .build();
                // 修改完毕进行真实发送
                return chain.proceed(newRequest);
            }
        }
        // Reached only by a POST whose body is null, which is sent unchanged.
        return chain.proceed(originalRequest);
    }

}
