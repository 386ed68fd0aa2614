/*
 * Singleton entry point for host selection, and init must run first. init stores the context and
 * AppConfig in NetGlobals and computes device region flags once per process. It also sets
 * DebugLog's level and debug switch and reloads unexpired host configs from the net_request
 * preferences into the NetGlobals cache. The getHost methods then look up the HostConfig for a
 * base URL's scheme and host and pick a host by region, falling back to the "default" entry. They
 * return null when no config is cached for that URL.
 */
package com.platform.account.net;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;

import b5.PendingSceneUtil;

import com.garberex.appcompat.animation.g;
import com.google.common.math.e;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.platform.account.net.app.AppConfig;
import com.platform.account.net.log.CloudLogLevel;
import com.platform.account.net.netrequest.bean.DynamicHostResponse;
import com.platform.account.net.utils.DeviceUtils;
import com.platform.account.net.utils.NetConstants;
import com.platform.account.net.utils.SysPropUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Map;

import okhttp3.HttpUrl;

import x8.HostConfig;
import z8.DebugLog;

@Keep
public class NetRequestManager {

    private static final String TAG = "NetRequestManager";

    private static final class InstanceHolder {
        private static final NetRequestManager INSTANCE = new NetRequestManager();
    }

    public static NetRequestManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private NetRequestManager() {

    }

    /**
     * A null context or config leaves NetGlobals untouched; a later call reassigns both values
     * each time.
     */
    public void init(Context context, AppConfig config) {
        if (context == null || config == null) {
            Log.e("NetRequestManager", "context or appConfig is null");
            return;
        }

        NetGlobals.context = context;
        NetGlobals.appConfig = config;

        // 只初始化一次设备区域信息
        if (!e.c) {
            // The flag is set before the work, so repeated init calls skip this block once it has
            // started.
            e.c = true;
            e.b = PendingSceneUtil.getVersion();
            String brand = g.e("");
            e.d = brand.equalsIgnoreCase(Build.BRAND)
                    || brand.equalsIgnoreCase(SysPropUtils.get("ro.product.brand.sub", g.e("")));
            e.e = DeviceUtils.getDeviceState(context);
            e.f = DeviceUtils.getRegionCode();
            boolean overseas = "OverSeas".equalsIgnoreCase(SysPropUtils.get("persist.sys.oem.region", ""));
            int version = e.b;
            boolean hasRegionCode;
            boolean featureMatched;
            // The branch depends on the version from PendingSceneUtil. Above 18, only a non-empty
            // e.f counts. From 10 through 18, a system feature is checked through the package
            // manager. At 9 or below, a system property is checked. For example, version 12 takes
            // the feature branch and leaves hasRegionCode false.
            if (version > 18) {
                hasRegionCode = !"".equalsIgnoreCase(e.f);
                featureMatched = false;
            } else {
                if (version > 9) {
                    PackageManager packageManager = context.getPackageManager();
                    String featureName = NetConstants.FEATURE_NAME;
                    featureMatched = packageManager.hasSystemFeature(g.e("")) || overseas;
                } else {
                    String featureName = NetConstants.FEATURE_NAME;
                    featureMatched = "".equalsIgnoreCase(SysPropUtils.get(g.e(""), "")) || overseas;
                }
                hasRegionCode = false;
            }
            // e.a is true when any of the three signals holds, so the OverSeas region property
            // alone is enough on every version.
            e.a = overseas || featureMatched || hasRegionCode;
        }

        CloudLogLevel logLevel = config.getLogLevel();
        config.getLogProvider();
        DebugLog.logLevel = logLevel;

        // 通过反射读取 persist.sys.assert.panic
        String panicKey = "persist.sys.assert.panic";
        Boolean assertPanic;
        if (TextUtils.isEmpty(panicKey)) {
            Log.e("CloudSysPropertiesUtil", "getBoolean failed. param exception. return default = false");
            assertPanic = Boolean.FALSE;
        } else {
            String className = "android.os.SystemProperties";
            String methodName = "getBoolean";
            boolean value;
            if (!TextUtils.isEmpty(className) && !TextUtils.isEmpty(methodName)) {
                ClassLoader classLoader = context.getClassLoader();
                try {
                    // SystemProperties is reached by reflection with the context's class loader.
                    // Because getBoolean is static, the receiver passed to invoke has no effect.
                    // Any failure falls back to false.
                    Class<?> clazz = classLoader.loadClass(className);
                    Method method = clazz.getDeclaredMethod(methodName, String.class, boolean.class);
                    method.setAccessible(true);
                    value = (Boolean) method.invoke(clazz, panicKey, Boolean.FALSE);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.e("CloudSysPropertiesUtil", "getBooleanInvokeMethod");
                    value = false;
                }
            } else {
                Log.e("CloudSysPropertiesUtil",
                        "getBooleanInvokeMethod failed. param exception. return default = false");
                value = false;
            }
            assertPanic = value;
        }
        // Debug output therefore follows the persist.sys.assert.panic property and stays off
        // unless that property reads true.
        DebugLog.debugEnabled = assertPanic;

        // 从SP中恢复未过期的域名配置
        for (Map.Entry<String, ?> entry : NetGlobals.context.getSharedPreferences("net_request", 0).getAll().entrySet()) {
            String key = entry.getKey();
            // Only host-config keys pass. The companion timestamp keys use a different prefix and
            // are skipped, which keeps the String cast below on host-config values.
            if (key == null || !key.startsWith("key_host_config_")) {
                continue;
            }
            String baseUrl = key.substring("key_host_config_".length());
            String hostConfigContent = (String) entry.getValue();
            if (TextUtils.isEmpty(hostConfigContent)) {
                DebugLog.info("HostConfigManager", "init, hostConfigContent is null or empty");
                continue;
            }

            Gson gson = new Gson();
            Type type = new TypeToken<DynamicHostResponse>() {}.getType();
            DynamicHostResponse dynamicHost;
            try {
                dynamicHost = gson.fromJson(hostConfigContent, type);
            } catch (Exception ex) {
                DebugLog.info("HostConfigManager", "init, exception = " + ex.getMessage());
                dynamicHost = null;
            }
            if (dynamicHost == null) {
                DebugLog.info("HostConfigManager", "init, dynamicHost is null");
                continue;
            }

            // A missing timestamp reads as 0, so the age is measured from the epoch and the entry
            // is expired unless its refresh interval is enormous.
            long preSuccessTimeMillis = NetGlobals.context.getSharedPreferences("net_request", 0)
                    .getLong("key_pre_success_time_" + baseUrl, 0L);
            long intervalInSecond = (System.currentTimeMillis() - preSuccessTimeMillis) / 1000L;
            DebugLog.info("HostConfigManager", "init, currentTimeMillis is: " + System.currentTimeMillis());
            DebugLog.info("HostConfigManager", "init, preSuccessTimeMillis is: " + preSuccessTimeMillis);
            DebugLog.info("HostConfigManager", "init, intervalInSecond is: " + intervalInSecond);
            // Same rule as loadHostConfig, in minutes: an interval of 60 keeps a config usable for
            // 3600 seconds after its last successful load.
            if (intervalInSecond > dynamicHost.getRefreshInterval() * 60L) {
                DebugLog.info("HostConfigManager", "init, dynamic host is expired");
                continue;
            }

            DebugLog.info("HostConfigManager", "init, dynamic host is not expired");
            if (TextUtils.isEmpty(dynamicHost.getCountryDomainMapping())) {
                DebugLog.info("HostConfigManager", "init, dynamicHost.getCountryDomainMapping() is null or empty");
                continue;
            }

            // The stored timestamp is passed on, so the restored config expires when the saved one
            // would have, and loadHostConfig treats it as fresh until then.
            HostConfig hostConfig = HostConfigLoader.createHostConfig(dynamicHost, preSuccessTimeMillis);
            if (hostConfig != null) {
                if (baseUrl != null) {
                    // Keyed by scheme://host, as NetGlobals.getHostConfig looks it up.
                    HttpUrl url = HttpUrl.parse(baseUrl);
                    // Same normalization as NetGlobals.getHostConfig, so lookups by any URL of
                    // that server find this entry.
                    String hostKey = url != null
                            ? new HttpUrl.Builder().host(url.host()).scheme(url.scheme()).build().toString() : baseUrl;
                    NetGlobals.hostConfigCache.put(hostKey, hostConfig);
                } else {
                    DebugLog.error("AppContext", "baseUrl or hostConfig is null");
                }
            }
        }
    }

    public AppConfig getAppConfig() {
        return NetGlobals.appConfig;
    }

    public void setAppConfig(AppConfig appConfig) {
        if (appConfig == null) {
            return;
        }
        NetGlobals.appConfig = appConfig;
    }

    /**
     * default environment
     */
    public String getDefaultHost(String index) {
        if (NetGlobals.getHostConfig(index) == null) {
            return null;
        }
        // Returns the value stored under "default" in the config's hosts map, which is null when
        // that key is absent.
        return (String) NetGlobals.getHostConfig(index).hosts.get("default");
    }

    public String getHostByCurrentRegion(String index) {
        // A non-empty region from AppConfig wins; otherwise the default host is returned, which
        // also covers init not having set an AppConfig yet.
        if (NetGlobals.appConfig != null && !TextUtils.isEmpty(NetGlobals.appConfig.getRegion())) {
            return getHostByRegion(index, NetGlobals.appConfig.getRegion());
        }

        return getDefaultHost(index);
    }

    public String getHostByRegion(String index, String region) {
        if (NetGlobals.getHostConfig(index) == null) {
            return null;
        }

        if (TextUtils.isEmpty(region)) {
            return getDefaultHost(index);
        }

        // Passing "default" as the last argument makes this call equal to the three-argument
        // overload with that value.
        return NetGlobals.getHostConfig(index).getHost(region, "default");
    }

    public String getHostByRegion(String index, String region, String disasterDegree) {
        if (NetGlobals.getHostConfig(index) == null) {
            return null;
        }

        if (TextUtils.isEmpty(region)) {
            return getDefaultHost(index);
        }

        // Both overloads check the config first, so an uncached base URL gives null even when the
        // region is empty.
        return NetGlobals.getHostConfig(index).getHost(region, disasterDegree);
    }
}
