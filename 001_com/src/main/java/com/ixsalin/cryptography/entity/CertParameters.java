/*
 * Collects the inputs for checking an X.509 certificate: the end certificate, optional root and
 * intermediate CA arrays, a trust-list mode, a target DNS name, and expected issuer and subject
 * name attributes. Objects are built only through the nested Builder; most of its setters reject
 * null, and its build method requires an end certificate. The private constructor copies the
 * builder's values into final fields and turns the twelve per-attribute strings into two maps
 * keyed by the CN, O, L, ST, C and OU constants.
 */
package com.ixsalin.cryptography.entity;

import android.content.Context;

import com.ixsalin.cryptography.exception.InvalidArgumentException;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 证书解析参数列表
 */
public class CertParameters {
    /**
     * All fields are set only from the builder. mContext and mTrustCAMode may be null because
     * their setters do no check, and unset CA arrays and mTargetDns stay null.
     */
    private final Context mContext;
    private final TrustCAListEnum mTrustCAMode;
    private final X509Certificate[] mRootCAs;
    private final X509Certificate[] mIntermediateCAs;
    private final X509Certificate mEndCertificate;
    private final String mTargetDns;
    /**
     * Each map always holds all six attribute keys, so a lookup of any of them succeeds but
     * returns null when the matching setter was never called.
     */
    private final Map<String, String> mTargetIssuer;
    private final Map<String, String> mTargetSubject;

    /**
     * 用于预期证书字段的通用名称
     */
    public final static String COMMON_NAME = "CN";
    /**
     * 用于预期证书字段的组织名称
     */
    public final static String ORGANIZATION_NAME = "O";
    /**
     * 用于预期证书字段的国家名
     */
    public final static String COUNTRY = "C";
    /**
     * 用于预期证书字段的地方（位置）名称
     */
    public final static String LOCALITY = "L";
    /**
     * 用于预期证书字段的省份名称
     */
    public final static String STATE_PROVICE = "ST";
    /**
     * 用于预期证书字段的组织单位名称
     */
    public final static String OTHER_CONTENT = "OU";


    public Context getContext() {
        return mContext;
    }

    public X509Certificate getEndCertificate() {
        return mEndCertificate;
    }

    public X509Certificate[] getIntermediateCAs() {
        // Returns the builder's copied array itself, or null if setIntermediateCAs was never
        // called.
        return mIntermediateCAs;
    }

    public X509Certificate[] getRootCAs() {
        // Returns the stored array itself, or null if setRootCAs was never called.
        return mRootCAs;
    }

    public String getTargetDns() {
        return mTargetDns;
    }

    public Map<String, String> getTargetIssuer() {
        // Returns the HashMap built in the constructor itself, with its six entries.
        return mTargetIssuer;
    }

    public Map<String, String> getTargetSubject() {
        return mTargetSubject;
    }

    public TrustCAListEnum getTrustCAMode() {
        return mTrustCAMode;
    }

    /**
     * 构造器模式
     */
    public static class Builder {
        /**
         * Every builder field starts null except the trust mode, which defaults to the first enum
         * constant; each setter overwrites, so a later call wins.
         */
        private Context mContext = null;
        private TrustCAListEnum mTrustCAMode = TrustCAListEnum.OPLUS_LIST;
        private X509Certificate[] mRootCAs = null;
        private X509Certificate[] mIntermediateCAs = null;
        private X509Certificate mEndCertificate = null;
        private String mTargetDns = null;
        /**
         * The six issuer strings and the six subject strings below become the values of
         * mTargetIssuer and mTargetSubject; the S fields are placed under the ST key.
         */
        private String mTargetIssuerCN = null;
        private String mTargetIssuerOU = null;
        private String mTargetIssuerO = null;
        private String mTargetIssuerC = null;
        private String mTargetIssuerL = null;
        private String mTargetIssuerS = null;
        private String mTargetSubjectCN = null;
        private String mTargetSubjectOU = null;
        private String mTargetSubjectO = null;
        private String mTargetSubjectC = null;
        private String mTargetSubjectL = null;
        private String mTargetSubjectS = null;

        /**
         * 检查非法参数
         *
         * @param args 参数
         * @throws InvalidArgumentException 如果有参数值为null，则抛出异常
         */
        private static void checkEmpty(Object... args) throws InvalidArgumentException {
            // Both a null varargs array, as from setRootCAs((X509Certificate[]) null), and any
            // null element are rejected. An empty array passes, so setRootCAs() with no arguments
            // stores an empty array.
            if (args == null) {
                throw new InvalidArgumentException("The setting parameter cannot be null");
            }
            for (Object x : args) {
                if (x == null) {
                    throw new InvalidArgumentException("The setting parameter cannot be null");
                }
            }
        }

        /**
         * 构造一个CertParameters对象
         *
         * @return {@link CertParameters}对象
         * @throws InvalidArgumentException 参数异常
         */
        public CertParameters build() throws InvalidArgumentException {
            // The object is built first and checked afterwards, so a missing end certificate
            // discards it; this is the only field build requires.
            CertParameters certParameters = new CertParameters(this);
            if (certParameters.mEndCertificate == null) {
                throw new InvalidArgumentException("The endCertificate has not been set, please set the endCertificate");
            }
            return certParameters;
        }


        public Builder setContext(Context context) {
            // Unlike most other setters, there is no null check here, so a null context is stored
            // as given.
            this.mContext = context;
            return this;
        }

        /**
         * 设置最后一个证书
         *
         * @param endCert 最后一个证书
         * @return <pre>this.mEndCertificate=endCert</pre>
         * @throws InvalidArgumentException 参数异常
         */
        public Builder setEndCertificate(X509Certificate endCert) throws InvalidArgumentException {
            // Passed as a one-element varargs array, so a null certificate is rejected.
            checkEmpty(endCert);
            this.mEndCertificate = endCert;
            return this;
        }

        /**
         * 设置中间证书
         *
         * @param intermediateCAs 中间证书
         * @return <pre>this.mIntermediateCAs=intermediateCAs</pre>
         * @throws InvalidArgumentException 参数异常
         */
        public Builder setIntermediateCAs(X509Certificate... intermediateCAs) throws InvalidArgumentException {
            // The cast hands the array itself to checkEmpty as its argument list, so each
            // certificate is tested for null separately.
            checkEmpty((Object[]) intermediateCAs);
            // Copies into a new array, so later changes to the caller's array do not reach the
            // builder.
            this.mIntermediateCAs = Arrays.asList(intermediateCAs).toArray(new X509Certificate[0]);
            return this;
        }

        /**
         * 设置根证书
         *
         * @param rootCAs 根证书
         * @return <pre>this.mRootCAs=rootCAs</pre>
         * @throws InvalidArgumentException 参数异常
         */
        public Builder setRootCAs(X509Certificate... rootCAs) throws InvalidArgumentException {
            // Same null rule as setIntermediateCAs: the array and each element must be non-null.
            checkEmpty((Object[]) rootCAs);
            // Copied into a new array for the same reason as the intermediate CAs.
            this.mRootCAs = Arrays.asList(rootCAs).toArray(new X509Certificate[0]);
            return this;
        }

        /**
         * 设置域名
         *
         * @param tarDns 目标域名
         * @return <pre>this.mTargetDns=tarDns</pre>
         * @throws InvalidArgumentException 参数异常
         */
        public Builder setTargetDns(String tarDns) throws InvalidArgumentException {
            // Only null is rejected; an empty string passes.
            checkEmpty(tarDns);
            this.mTargetDns = tarDns;
            return this;
        }

        /**
         * 设置Issue中的C参数
         *
         * @param tarC Issuer的C参数
         * @return <pre>this.mTargetIssuerC=tarC</pre>
         * @throws InvalidArgumentException 参数异常
         */
        public Builder setTargetIssuerC(String tarC) throws InvalidArgumentException {
            // Like every issuer and subject setter, this rejects only null; the constructor places
            // the value under key C of the issuer map.
            checkEmpty(tarC);
            this.mTargetIssuerC = tarC;
            return this;
        }

        /**
         * 设置Issue中的CN参数
         *
         * @param tarCN Issuer中的CN参数
         * @return <pre>this.mTargetIssuerCN=tarCN</pre>
         * @throws InvalidArgumentException 参数异常
         */
        public Builder setTargetIssuerCN(String tarCN) throws InvalidArgumentException {
            checkEmpty(tarCN);
            this.mTargetIssuerCN = tarCN;
            return this;
        }

        /**
         * 设置Issue中的L参数
         *
         * @param tarL Issuer中的L参数
         * @return <pre>this.mTargetIssuerL=tarL</pre>
         * @throws InvalidArgumentException 参数异常
         */
        public Builder setTargetIssuerL(String tarL) throws InvalidArgumentException {
            checkEmpty(tarL);
            this.mTargetIssuerL = tarL;
            return this;
        }

        /**
         * 设置Issue中的O参数
         *
         * @param tarO Issuer中的O参数
         * @return <pre>this.mTargetIssuerO=tarO</pre>
         * @throws InvalidArgumentException 参数异常
         */
        public Builder setTargetIssuerO(String tarO) throws InvalidArgumentException {
            checkEmpty(tarO);
            this.mTargetIssuerO = tarO;
            return this;
        }

        /**
         * 设置Issue中的OU参数
         *
         * @param targetOU Issuer中的OU参数
         * @return <pre>this.mTargetIssuerOU=targetOU</pre>
         * @throws InvalidArgumentException 参数异常
         */
        public Builder setTargetIssuerOU(String targetOU) throws InvalidArgumentException {
            // Ends up under the OU key of the issuer map.
            checkEmpty(targetOU);
            this.mTargetIssuerOU = targetOU;
            return this;
        }

        /**
         * 设置Issue中的S参数
         *
         * @param s Issuer中的S参数
         * @return <pre>this.mTargetIssuerS=s</pre>
         * @throws InvalidArgumentException 参数异常
         */
        public Builder setTargetIssuerS(String s) throws InvalidArgumentException {
            // The constructor stores this under the ST key of the issuer map.
            checkEmpty(s);
            this.mTargetIssuerS = s;
            return this;
        }

        /**
         * 设置Subject中的C参数
         *
         * @param tarC Subject的C参数
         * @return <pre>this.mTargetSubjectC=tarC</pre>
         * @throws InvalidArgumentException 参数异常
         */
        public Builder setTargetSubjectC(String tarC) throws InvalidArgumentException {
            checkEmpty(tarC);
            this.mTargetSubjectC = tarC;
            return this;
        }

        /**
         * 设置Subject中的CN参数
         *
         * @param tarCN Subject中的CN参数
         * @return <pre>this.mTargetSubjectCN=tarCN</pre>
         * @throws InvalidArgumentException 参数异常
         */
        public Builder setTargetSubjectCN(String tarCN) throws InvalidArgumentException {
            checkEmpty(tarCN);
            this.mTargetSubjectCN = tarCN;
            return this;
        }

        /**
         * 设置Subject中的L参数
         *
         * @param tarL Subject中的L参数
         * @return <pre>this.mTargetSubjectL=tarL</pre>
         * @throws InvalidArgumentException 参数异常
         */
        public Builder setTargetSubjectL(String tarL) throws InvalidArgumentException {
            checkEmpty(tarL);
            this.mTargetSubjectL = tarL;
            return this;
        }

        /**
         * 设置Subject中的O参数
         *
         * @param tarO Subject中的O参数
         * @return <pre>this.mTargetSubjectO=tarO</pre>
         * @throws InvalidArgumentException 参数异常
         */
        public Builder setTargetSubjectO(String tarO) throws InvalidArgumentException {
            checkEmpty(tarO);
            this.mTargetSubjectO = tarO;
            return this;
        }

        /**
         * 设置Subject中的OU参数
         *
         * @param targetOU Subject中的OU参数
         * @return <pre>this.mTargetSubjectOU=targetOU</pre>
         * @throws InvalidArgumentException 参数异常
         */
        public Builder setTargetSubjectOU(String targetOU) throws InvalidArgumentException {
            // Ends up under the OU key of the subject map.
            checkEmpty(targetOU);
            this.mTargetSubjectOU = targetOU;
            return this;
        }

        /**
         * 设置Subject中的S参数
         *
         * @param s Subject中的S参数
         * @return <pre>this.mTargetSubjectS=s</pre>
         * @throws InvalidArgumentException 参数异常
         */
        public Builder setTargetSubjectS(String s) throws InvalidArgumentException {
            // The constructor stores this under the ST key of the subject map.
            checkEmpty(s);
            this.mTargetSubjectS = s;
            return this;
        }

        /**
         * 设置信任列表模式
         *
         * @param mode 模式
         * @return <pre>this.mTrustCAMode=mode</pre>
         */
        public Builder setTrustCAMode(TrustCAListEnum mode) {
            // No null check; a null mode replaces the default and is what getTrustCAMode later
            // returns.
            this.mTrustCAMode = mode;
            return this;
        }
    }

    /**
     * 信任列表模式
     */
    public enum TrustCAListEnum {
        /**
         * 只使用内置的信任列表
         */
        OPLUS_LIST,
        /**
         * 只使用第三方制作的信任列表,如果使用这个方法则需要用户通过{@link CertParameters.Builder}自定义信任列表
         */
        THIRD_PARTY_LIST,

        /**
         * 只使用系统的信任列表
         */
        SYSTEM_LIST
    }

    private CertParameters(Builder builder) {
        // Arrays and strings are taken by reference from the builder, so two objects built from
        // one builder share the same CA arrays, while the maps below are created fresh for each
        // object.
        this.mContext = builder.mContext;
        this.mTrustCAMode = builder.mTrustCAMode;
        this.mRootCAs = builder.mRootCAs;
        this.mIntermediateCAs = builder.mIntermediateCAs;
        this.mEndCertificate = builder.mEndCertificate;
        this.mTargetDns = builder.mTargetDns;
        // Keys come from the public constants, so callers look values up with COMMON_NAME and the
        // others; HashMap accepts the null values of unset fields.
        Map<String, String> map = new HashMap<>();
        map.put(COMMON_NAME, builder.mTargetIssuerCN);
        map.put(ORGANIZATION_NAME, builder.mTargetIssuerO);
        map.put(LOCALITY, builder.mTargetIssuerL);
        map.put(STATE_PROVICE, builder.mTargetIssuerS);
        map.put(COUNTRY, builder.mTargetIssuerC);
        map.put(OTHER_CONTENT, builder.mTargetIssuerOU);
        this.mTargetIssuer = map;
        // A second, separate map for the subject, filled with the same keys from the subject
        // fields.
        map = new HashMap<>();
        map.put(COMMON_NAME, builder.mTargetSubjectCN);
        map.put(ORGANIZATION_NAME, builder.mTargetSubjectO);
        map.put(LOCALITY, builder.mTargetSubjectL);
        map.put(STATE_PROVICE, builder.mTargetSubjectS);
        map.put(COUNTRY, builder.mTargetSubjectC);
        map.put(OTHER_CONTENT, builder.mTargetSubjectOU);
        this.mTargetSubject = map;
    }
}
