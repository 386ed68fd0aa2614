/*
 * Stand-in for the Epona static provider record com.oplus.epona.provider.ProviderInfo, which no
 * registry serves: a provider's name and its methods by action name.
 */
package com.oplus.epona.provider;

import java.util.Map;

public final class ProviderInfo {
    private final String mName;
    private final Map<String, ProviderMethodInfo> mMethods;

    public ProviderInfo(String name, Map<String, ProviderMethodInfo> methods) {
        this.mName = name;
        this.mMethods = methods;
    }

    public String getName() {
        return mName;
    }
}
