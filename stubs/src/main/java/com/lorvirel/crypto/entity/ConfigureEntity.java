/* Stand-in for the vendor KMS SDK's set-up com.lorvirel.crypto.entity.ConfigureEntity, which no registry serves: the environment and the server's public key. */
package com.lorvirel.crypto.entity;

import com.lorvirel.crypto.enums.EnvironmentType;

public final class ConfigureEntity {
    private final EnvironmentType environment;
    private final String publicKey;

    private ConfigureEntity(EnvironmentType environment, String publicKey) {
        this.environment = environment;
        this.publicKey = publicKey;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public EnvironmentType getEnvironment() {
        return environment;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public static final class Builder {
        private EnvironmentType environment = EnvironmentType.PRODUCT;
        private String publicKey = "";

        public Builder setEnvironment(EnvironmentType environment) {
            this.environment = environment;
            return this;
        }

        public Builder setPublicKey(String publicKey) {
            this.publicKey = publicKey;
            return this;
        }

        public ConfigureEntity build() {
            return new ConfigureEntity(environment, publicKey);
        }
    }
}
