/*
 * Mutable holder for a signing public key string, an encryption public key string and a numeric
 * version, compared by value.
 */
package com.ixsalin.cryptography.entity;

import java.util.Objects;

/**
 * 业务固件的公钥内容配置类
 */
public class BizPublicKeyConfig {
    private String mPublicKey4Sign;
    private String mPublicKey4Encrypt;
    private long mVersion;

    public BizPublicKeyConfig(String publicKey4Sign, String publicKey4Encrypt, long version) {
        this.mPublicKey4Sign = publicKey4Sign;
        this.mPublicKey4Encrypt = publicKey4Encrypt;
        this.mVersion = version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BizPublicKeyConfig that = (BizPublicKeyConfig) o;
        // Value equality over all three fields; the strings are compared with Objects.equals, so
        // two null keys match. hashCode uses the same fields, so a setter call changes the hash of
        // an object already stored in a hash-based set or map.
        return mVersion == that.mVersion &&
                Objects.equals(mPublicKey4Sign, that.mPublicKey4Sign) &&
                Objects.equals(mPublicKey4Encrypt, that.mPublicKey4Encrypt);
    }

    public String getPublicKeyForEncrypt() {
        return mPublicKey4Encrypt;
    }

    public String getPublicKeyForSign() {
        return mPublicKey4Sign;
    }

    public long getVersion() {
        return mVersion;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mPublicKey4Sign, mPublicKey4Encrypt, mVersion);
    }

    public void setPublicKeyForEncrypt(String publicKeyForEncrypt) {
        this.mPublicKey4Encrypt = publicKeyForEncrypt;
    }

    public void setPublicKeyForSign(String publicKeyForSign) {
        this.mPublicKey4Sign = publicKeyForSign;
    }

    public void setVersion(long version) {
        this.mVersion = version;
    }
}
