/*
 * Builds, refreshes and stores per-server host configurations. loadHostConfig first checks the
 * in-memory entry from NetGlobals for expiry. Only when that entry is missing or stale does it
 * take a new DynamicHostResponse from c_2.d. It turns that response into a HostConfig with
 * createHostConfig, writes it to the net_request preferences with saveHostConfig, and then caches
 * it under the scheme-and-host key. NetRequestManager.init reads those preferences back at
 * startup.
 */
package com.platform.account.net;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.heytap.mspsdk.util.c_2;
import com.platform.account.net.netrequest.bean.DynamicHostResponse;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;

import x8.HostConfig;
import z8.DebugLog;

public final class HostConfigLoader {
    /**
     * 将配置信息转换成内存中的数据
     *
     * @param dynamicHost 动态域名配置
     * @return 内存中的数据结构
     */
    public static HostConfig createHostConfig(DynamicHostResponse dynamicHost, long preSuccessTimeMillis) {
        // Parse failures are only logged and leave the map empty, so bad JSON or an empty object
        // such as {} ends in a null return rather than an exception.
        String countryDomainContent = dynamicHost.getCountryDomainMapping();
        Map regionHosts = new ConcurrentHashMap<>();
        if (!TextUtils.isEmpty(countryDomainContent)) {
            try {
                regionHosts = (Map) new Gson().fromJson(countryDomainContent, new TypeToken<ConcurrentHashMap<String, Map<String, String>>>() {}.getType());
            } catch (Exception e) {
                DebugLog.verbose("HostConfigManager", e.toString());
            }
        }

        DebugLog.info("HostConfigManager", "createHostConfig, host config map = " + regionHosts);
        if (regionHosts.isEmpty()) {
            return null;
        }

        // The caller's timestamp is carried into the config, so a restored config keeps its
        // original age instead of starting a new refresh window.
        HostConfig config = new HostConfig(regionHosts, dynamicHost.getRefreshInterval(), preSuccessTimeMillis);
        return config;
    }

    /**
     * 读取配置信息 内存中没有或已过期才请求
     *
     * @param baseUrl 服务器地址
     *
     * @return 是否读取成功
     */
    public static boolean loadHostConfig(String baseUrl) {
        try {
            HostConfig originConfig = NetGlobals.getHostConfig(baseUrl);
            if (originConfig != null) {
                long preSuccessTimeMillis = originConfig.preSuccessTimeMillis;
                DebugLog.info("HostConfigManager", "loadHostConfig, host config is in memory");

                // 计算时间
                long intervalInSecond = (System.currentTimeMillis() - preSuccessTimeMillis) / 1000L;
                DebugLog.info("HostConfigManager", "loadHostConfig, currentTimeMillis is: " + System.currentTimeMillis());
                DebugLog.info("HostConfigManager", "loadHostConfig, preSuccessTime is: " + preSuccessTimeMillis);
                DebugLog.info("HostConfigManager", "loadHostConfig, intervalInSecond is: " + intervalInSecond);
                // refreshInterval counts minutes. With an interval of 30 the limit is 1800
                // seconds, so a config loaded 1000 seconds ago is still used and c_2.d is not
                // called.
                if (intervalInSecond <= originConfig.refreshInterval * 60L) {
                    DebugLog.info("HostConfigManager", "loadHostConfig, dynamic host is not expired");
                    return true;
                }

                DebugLog.info("HostConfigManager", "loadHostConfig, dynamic host is expired");
            } else {
                DebugLog.info("HostConfigManager", "loadHostConfig, host config is not in memory");
            }

            DynamicHostResponse dynamicHost = c_2.d(baseUrl);
            if (dynamicHost == null || TextUtils.isEmpty(dynamicHost.getCountryDomainMapping())) {
                DebugLog.info("HostConfigManager", "loadHostConfig, response is null or country domain content is empty");
                return false;
            }

            // One timestamp feeds both the in-memory config and the stored preference, so memory
            // and disk agree on when the config expires.
            long preSuccessTimeMillis = System.currentTimeMillis();
            DebugLog.info("HostConfigManager", "loadHostConfig, preSuccessTimeMillis is: " + preSuccessTimeMillis);
            HostConfig hostConfig = createHostConfig(dynamicHost, preSuccessTimeMillis);
            if (hostConfig != null) {
                // Preferences are written before the memory cache is updated and use the raw
                // baseUrl, while the cache key keeps only scheme and host, dropping path and any
                // non-default port.
                saveHostConfig(baseUrl, dynamicHost, preSuccessTimeMillis);
                if (baseUrl != null) {
                    // Keyed by scheme://host, as NetGlobals.getHostConfig looks it up.
                    HttpUrl url = HttpUrl.parse(baseUrl);
                    String hostKey = url != null
                            ? new HttpUrl.Builder().host(url.host()).scheme(url.scheme()).build().toString() : baseUrl;
                    NetGlobals.hostConfigCache.put(hostKey, hostConfig);
                } else {
                    DebugLog.error("AppContext", "baseUrl or hostConfig is null");
                }
                return true;
            } else {
                DebugLog.info("HostConfigManager", "loadHostConfig, hostConfig is null");
                return false;
            }
        } catch (Exception e) {
            // Any exception, whether from c_2.d, parsing or the preference writes, is reported as
            // false rather than thrown.
            DebugLog.info("HostConfigManager", "loadHostConfig, exception = " + e.getMessage());
            return false;
        }
    }


    /**
     * 写入到SP中
     */
    public static void saveHostConfig(String baseUrl, DynamicHostResponse dynamicHost, long preSuccessTimeMillis) {
        Gson gson = new Gson();
        // Both keys append the raw baseUrl; NetRequestManager.init recovers the URL from this
        // suffix.
        String key1 = "key_host_config_" + baseUrl;
        String value1 = gson.toJson(dynamicHost);
        NetGlobals.context.getSharedPreferences("net_request", 0).edit().putString(key1, value1).apply();

        String key2 = "key_pre_success_time_" + baseUrl;
        long value2 = preSuccessTimeMillis;
        NetGlobals.context.getSharedPreferences("net_request", 0).edit().putLong(key2, value2).apply();
    }
}
