/*
 * Bundles an IV, ciphertext, authentication tag and additional authenticated data in four final
 * fields; the constructor stores the arrays as passed, and the getters return those same arrays,
 * with no copy, length or null check.
 */
package com.ixsalin.cryptography.entity;

/**
 * 自定义 密文|初始向量(IV)|认证标签(Auth Tag)|附加认证数据（AAD）
 */
public class CipherInfo {
    private final byte[] iv;
    private final byte[] cipherText;
    private final byte[] authTag;
    private final byte[] aad;

    public CipherInfo(byte[] iv, byte[] cipherText, byte[] authTag, byte[] aad) {
        this.iv = iv;
        this.cipherText = cipherText;
        this.authTag = authTag;
        this.aad = aad;
    }

    public byte[] getAad() {
        return aad;
    }

    public byte[] getAuthTag() {
        return authTag;
    }

    public byte[] getCipherText() {
        return cipherText;
    }

    public byte[] getIv() {
        return iv;
    }
}
