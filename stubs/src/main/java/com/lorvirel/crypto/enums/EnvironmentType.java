/* Stand-in for the vendor KMS SDK's environment type com.lorvirel.crypto.enums.EnvironmentType, which no registry serves: the production environment. */
package com.lorvirel.crypto.enums;

public enum EnvironmentType {
    PRODUCT
}
