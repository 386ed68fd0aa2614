/*
 * Holds two string-keyed concurrent maps, one of ProviderInfo and one of ComponentHandler, which
 * callers can read and update from several threads.
 */
package app.core;

import com.oplus.epona.provider.ProviderInfo;

import java.util.concurrent.ConcurrentHashMap;

public final class ProviderRegistry {

    public final ConcurrentHashMap<String, ProviderInfo> providers = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, com.oplus.epona.ComponentHandler> handlers =
            new ConcurrentHashMap<>();

    public ProviderRegistry() {
        // The created map is not kept.
        new ConcurrentHashMap<>();
    }
}
