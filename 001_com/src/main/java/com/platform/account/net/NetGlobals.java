/*
 * Holds process-wide state for the network layer: the context and AppConfig set by
 * NetRequestManager.init, plus a cache of HostConfig objects filled by HostConfigLoader and init.
 */
package com.platform.account.net;

import android.content.Context;

import com.platform.account.net.app.AppConfig;

import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;

import x8.HostConfig;
import z8.DebugLog;

public final class NetGlobals {
    public static final ConcurrentHashMap hostConfigCache = new ConcurrentHashMap<>();
    public static Context context;
    public static AppConfig appConfig;

    public static HostConfig getHostConfig(final String str) {
        if (str == null) {
            return null;
        }
        // 以 scheme://host 作为缓存的键
        String key = str;
        try {
            // Only scheme and host are kept, so any URL of the same server hits the same entry; a
            // string HttpUrl cannot parse is used as the key unchanged.
            HttpUrl httpUrlParse = HttpUrl.parse(str);
            if (httpUrlParse != null) {
                key = new HttpUrl.Builder().host(httpUrlParse.host()).scheme(httpUrlParse.scheme()).build().toString();
            }
        } catch (Exception e) {
            DebugLog.error("AppContext", "exception = " + e.getMessage());
        }
        return (HostConfig) hostConfigCache.get(key);
    }
}
