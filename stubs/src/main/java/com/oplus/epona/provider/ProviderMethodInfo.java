/*
 * Stand-in for the Epona static provider method record com.oplus.epona.provider.ProviderMethodInfo,
 * which no registry serves: the name of one method a static provider offers.
 */
package com.oplus.epona.provider;

public final class ProviderMethodInfo {
    private final String mMethodName;

    public ProviderMethodInfo(String methodName) {
        this.mMethodName = methodName;
    }

    public String getMethodName() {
        return mMethodName;
    }
}
