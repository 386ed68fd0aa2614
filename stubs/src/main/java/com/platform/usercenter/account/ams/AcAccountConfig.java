/* Stand-in for the account SDK config com.platform.usercenter.account.ams.AcAccountConfig, which no registry serves: the app id, app key and request timeout, built through its Builder. */
package com.platform.usercenter.account.ams;

public class AcAccountConfig {
    private final String appId;
    private final String appKey;
    private final long timeout;

    private AcAccountConfig(Builder builder) {
        this.appId = builder.appId;
        this.appKey = builder.appKey;
        this.timeout = builder.timeout;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public long getTimeout() {
        return timeout;
    }

    public static class Builder {
        private String appId;
        private String appKey;
        private long timeout;

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setAppKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setTimeout(long timeout) {
            this.timeout = timeout;
            return this;
        }

        public AcAccountConfig create() {
            return new AcAccountConfig(this);
        }
    }
}
