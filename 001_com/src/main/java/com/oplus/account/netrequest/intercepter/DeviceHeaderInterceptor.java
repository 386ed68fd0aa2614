/*
 * Copies each outgoing OkHttp request, adds device, system, app, locale and signature headers, and
 * passes the copy down the chain. Most values are read once and kept in static fields of
 * DeviceInfoUtil, so later requests reuse them. A kept value is read again only while it is empty,
 * or while a screen size is 0 or less. The signature is built over a sorted set of parameters: the
 * algorithm label, a hex digest of the body and the request time. appKey is appended, and the
 * result is keyed with signSecret through HmacSHA1. The public static fields and the context field
 * are read on every call, so they have to be set before the first request goes out.
 */
package com.oplus.account.netrequest.intercepter;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.WindowManager;

import com.google.common.collect.m1;
import com.google.common.collect.p2_2;
import com.oplus.account.netrequest.annotation.AcNeedEncrypt;
import com.oplus.nearx.track.internal.common.content.c_2;

import codec.StringCodec;
import crypto3.DeviceInfoUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Locale;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

/**
 * 类名简单描述：添加设备头部信息interceptor.
 */
public final class DeviceHeaderInterceptor
        extends BaseInterceptor {

    /**
     * Tag for the body-digest and signature log lines; the device lookups log under their own tag.
     */
    private static final String TAG = "AcIntercept.AcHeader";
    /**
     * Sent as X-App-OverseaClient and used to choose the starting Accept-Language value.
     */
    public static boolean overseaClient;
    /**
     * Sent twice, as X-Sign-Key and X-App-AcAppKey, and appended to the end of the string that
     * gets signed.
     */
    public static String appKey;
    /**
     * Its UTF-8 bytes are the HMAC key; if reading them throws, the exception is caught and X-Sign
     * is sent empty.
     */
    public static String signSecret;

    /**
     * Used for system services, PackageManager, settings and resources; intercept dereferences it
     * with no null check, so it must be set first.
     */
    public Context context;

    /**
     * Adds every header to a copy of the request in a fixed order and then proceeds once; a failed
     * lookup only blanks or zeroes its own header.
     */
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request originRequest = chain.request();
        // The builder starts from the original URL, method, body and headers, and addHeader
        // appends to them rather than replacing them.
        Request.Builder newBuilder = originRequest.newBuilder();
        // 0、机型 ?
        newBuilder.addHeader("X-Device-Model", URLEncoder.encode("" + Build.MODEL, StandardCharsets.UTF_8.name()));
        // 1、机型高度 ?
        int screenHeight = DeviceInfoUtil.screenHeight;
        // A value of 0 or less means the size was never measured; the maximum window bounds are
        // used because they don't depend on the current window size.
        if (screenHeight <= 0) {
            screenHeight = ((WindowManager) context.getSystemService("window")).getMaximumWindowMetrics().getBounds().height();
            DeviceInfoUtil.screenHeight = screenHeight;
        }
        newBuilder.addHeader("X-Device-HT", "" + screenHeight);
        // 2、机型宽度 ?
        int screenWidth = DeviceInfoUtil.screenWidth;
        // Same lazy measurement and caching as the height, using the width of the same bounds.
        if (screenWidth <= 0) {
            screenWidth = ((WindowManager) context.getSystemService("window")).getMaximumWindowMetrics().getBounds().width();
            DeviceInfoUtil.screenWidth = screenWidth;
        }
        newBuilder.addHeader("X-Device-WD", "" + screenWidth);
        // 3、商产品牌 ?
        newBuilder.addHeader("X-Device-Brand", URLEncoder.encode("" + Build.BRAND, StandardCharsets.UTF_8.name()));
        String deviceType;
        // Category checks run in a fixed order and the first match wins: the cached value, the
        // watch feature, the pc feature, a "tablet" build characteristic, UI mode 4, the fold
        // feature, and finally "Mobile". An empty result counts as not cached, so those devices
        // run the checks again on each request.
        if (!TextUtils.isEmpty(DeviceInfoUtil.deviceCategory)) {
            deviceType = DeviceInfoUtil.deviceCategory;
        } else if (context.getPackageManager().hasSystemFeature("android.hardware.type.watch")) {
            deviceType = "Watch";
            DeviceInfoUtil.deviceCategory = "Watch";
        } else if (context.getPackageManager().hasSystemFeature("android.hardware.type.pc")) {
            deviceType = "";
            DeviceInfoUtil.deviceCategory = "";
        } else {
            String characteristics;
            try {
                // If the property read throws, characteristics stays null and the tablet test is
                // skipped.
                characteristics = (String) c_2.e("android.os.SystemProperties",
                        "get", new Class[]{String.class}, new Object[]{"ro.build.characteristics"});
            } catch (Exception e) {
                androidx.appcompat.widget.d.g(e, new StringBuilder("getDeviceCategory padTag null error:"),
                        "AcDeviceInfoUtil");
                characteristics = null;
            }
            if (!TextUtils.isEmpty(characteristics) && characteristics.contains("tablet")) {
                deviceType = "";
                DeviceInfoUtil.deviceCategory = "";
            } else if (4 == ((UiModeManager) context.getSystemService("uimode")).getCurrentModeType()) {
                deviceType = "";
                DeviceInfoUtil.deviceCategory = "";
            } else if (DeviceInfoUtil.hasOplusFeature("oplus.hardware.type.fold")) {
                deviceType = "foldPhone";
                DeviceInfoUtil.deviceCategory = "foldPhone";
            } else {
                deviceType = "Mobile";
                DeviceInfoUtil.deviceCategory = "Mobile";
            }
        }
        // 4、硬件类别 ?
        newBuilder.addHeader("X-Device-HardwareType", URLEncoder.encode("" + deviceType, StandardCharsets.UTF_8.name()));
        // True if any one of the three features is present; unlike the category, this is checked
        // again on every request.
        boolean isLargeDevice = context.getPackageManager().hasSystemFeature("oplus.feature.largescreen")
                || DeviceInfoUtil.hasOplusFeature("oplus.hardware.type.tablet")
                || DeviceInfoUtil.hasOplusFeature("oplus.hardware.type.fold");
        //大屏设备不能只判定为平板，还要多加折叠屏
        newBuilder.addHeader("X-Device-LSD", "" + isLargeDevice);
        String regionUserSet;
        // The region is read from the primary property first; the second read, using a decoded
        // key, runs only if the first one gave an empty value.
        if (!TextUtils.isEmpty(DeviceInfoUtil.regionUserSet)) {
            regionUserSet = DeviceInfoUtil.regionUserSet;
        } else {
            if (TextUtils.isEmpty(DeviceInfoUtil.regionUserSet)) {
                try {
                    DeviceInfoUtil.regionUserSet = (String) c_2.e("android.os.SystemProperties",
                            "get", new Class[]{String.class, String.class},
                            new Object[]{"persist.sys.oplus.region", ""});
                } catch (Exception e) {
                    androidx.appcompat.widget.d.g(e, new StringBuilder("getRegionUserSet error:"),
                            "AcDeviceInfoUtil");
                }
            }
            // A failure here is only logged, and the field keeps whatever the first read left in
            // it.
            if (TextUtils.isEmpty(DeviceInfoUtil.regionUserSet)) {
                Object[] args = {StringCodec.decode(""), ""};
                try {
                    DeviceInfoUtil.regionUserSet = (String) c_2.e("android.os.SystemProperties",
                            "get", new Class[]{String.class, String.class}, args);
                } catch (Exception e) {
                    androidx.appcompat.widget.d.g(e, new StringBuilder("getRegionUserSet error2:"),
                            "AcDeviceInfoUtil");
                }
            }
            if ("".equalsIgnoreCase(DeviceInfoUtil.regionUserSet)) {
                DeviceInfoUtil.regionUserSet = "";
            }
            regionUserSet = DeviceInfoUtil.regionUserSet;
        }
        // 5、服务区域 ?
        newBuilder.addHeader("X-Context-Country", regionUserSet);
        // 7、时区ID ？
        newBuilder.addHeader("X-Context-TimeZone", Calendar.getInstance().getTimeZone().getID());
        // The region mark comes from up to five property reads tried in turn. Each read runs only
        // while mark is still empty, so the first non-empty value wins, and each attempt is
        // logged.
        String regionMark = "";
        if (!TextUtils.isEmpty(DeviceInfoUtil.regionMark)) {
            regionMark = DeviceInfoUtil.regionMark;
        } else {
            String mark;
            // isEmpty("") is always true, so this first property is always read.
            if (TextUtils.isEmpty("")) {
                try {
                    mark = (String) c_2.e("android.os.SystemProperties",
                            "get", new Class[]{String.class, String.class},
                            new Object[]{"ro.oplus.pipeline.region", ""});
                } catch (Exception e) {
                    androidx.appcompat.widget.d.g(e, new StringBuilder("getRegionMark error1:"), "AcDeviceInfoUtil");
                    // Resetting to "" on failure lets the next fallback run.
                    mark = "";
                }
                Log.i("AcDeviceInfoUtil", "getDeviceRegionMark in 12.1:" + mark);
            } else {
                mark = "";
            }
            if (TextUtils.isEmpty(mark)) {
                try {
                    mark = (String) c_2.e("android.os.SystemProperties",
                            "get", new Class[]{String.class, String.class},
                            new Object[]{"ro.vendor.oplus.regionmark", ""});
                } catch (Exception e) {
                    androidx.appcompat.widget.d.g(e, new StringBuilder("getRegionMark error2:"), "AcDeviceInfoUtil");
                }
                Log.i("AcDeviceInfoUtil", "getDeviceRegionMark in pure:" + mark);
            }
            if (TextUtils.isEmpty(mark)) {
                Object[] args = {StringCodec.decode(""), ""};
                try {
                    mark = (String) c_2.e("android.os.SystemProperties",
                            "get", new Class[]{String.class, String.class}, args);
                } catch (Exception e) {
                    androidx.appcompat.widget.d.g(e, new StringBuilder("getRegionMark error3:"), "AcDeviceInfoUtil");
                }
                Log.i("AcDeviceInfoUtil", "getDeviceRegionMark in notpure:" + mark);
            }
            if (TextUtils.isEmpty(mark)) {
                try {
                    mark = (String) c_2.e("android.os.SystemProperties",
                            "get", new Class[]{String.class, String.class},
                            new Object[]{"ro.vendor.oplus.aftersale.region", ""});
                } catch (Exception e) {
                    androidx.appcompat.widget.d.g(e, new StringBuilder("getRegionMark error4:"), "AcDeviceInfoUtil");
                }
                Log.i("AcDeviceInfoUtil", "getDeviceRegionMark in aftersalePure:" + mark);
            }
            if (TextUtils.isEmpty(mark)) {
                Object[] args = {StringCodec.decode(""), ""};
                try {
                    mark = (String) c_2.e("android.os.SystemProperties",
                            "get", new Class[]{String.class, String.class}, args);
                } catch (Exception e) {
                    androidx.appcompat.widget.d.g(e, new StringBuilder("getRegionMark error5:"), "AcDeviceInfoUtil");
                }
                Log.i("AcDeviceInfoUtil", "getDeviceRegionMark in aftersaleNotPure:" + mark);
            }
            if (!"".equalsIgnoreCase(mark)) {
                regionMark = mark;
            }
            // An empty mark is cached as "", which fails the cache check, so the whole chain runs
            // again on the next request.
            DeviceInfoUtil.regionMark = regionMark;
        }
        // 8、掩码
        newBuilder.addHeader("X-Context-MaskRegion", regionMark);
        // 9、设备Locale
        newBuilder.addHeader("X-Context-Locale", Locale.getDefault().toString());
        String oplusOsRomVersion;
        // ROM version is read in the same two-step way: the named property first, then a decoded
        // key if the first is empty.
        if (!TextUtils.isEmpty(DeviceInfoUtil.oplusOsRomVersion)) {
            oplusOsRomVersion = DeviceInfoUtil.oplusOsRomVersion;
        } else {
            if (TextUtils.isEmpty(DeviceInfoUtil.oplusOsRomVersion)) {
                try {
                    DeviceInfoUtil.oplusOsRomVersion = (String) c_2.e("android.os.SystemProperties",
                            "get", new Class[]{String.class}, new Object[]{"ro.build.version.oplusrom"});
                } catch (Exception e) {
                    androidx.appcompat.widget.d.g(e, new StringBuilder("getOplusOsRomVersion error1:"),
                            "AcDeviceInfoUtil");
                }
            }
            if (TextUtils.isEmpty(DeviceInfoUtil.oplusOsRomVersion)) {
                Object[] args = {StringCodec.decode("")};
                try {
                    DeviceInfoUtil.oplusOsRomVersion = (String) c_2.e("android.os.SystemProperties",
                            "get", new Class[]{String.class}, args);
                } catch (Exception e) {
                    androidx.appcompat.widget.d.g(e, new StringBuilder("getOplusOsRomVersion error2:"),
                            "AcDeviceInfoUtil");
                }
            }
            oplusOsRomVersion = DeviceInfoUtil.oplusOsRomVersion;
        }
        // 10、大版本号(已获取) ?
        newBuilder.addHeader(
                "", URLEncoder.encode("" + oplusOsRomVersion, StandardCharsets.UTF_8.name()));
        // 11、安卓软件版本
        newBuilder.addHeader("", Build.VERSION.RELEASE);
        // 12、oplus os 安卓API版本
        newBuilder.addHeader("X-Sys-AndroidVersion", "" + Build.VERSION.SDK_INT);
        // 13、版本编号 ?
        newBuilder.addHeader("X-Sys-OsVersionCode", "" + DeviceInfoUtil.getOplusOsVersionCode());
        // 14、系统编译时间戳 ?
        newBuilder.addHeader("X-Sys-OsBuildTime", "" + Build.TIME);
        // The product name comes from a single property read; if it stays empty, it is read again
        // on the next request.
        String osProductName;
        if (!TextUtils.isEmpty(DeviceInfoUtil.osProductName)) {
            osProductName = DeviceInfoUtil.osProductName;
        } else {
            try {
                DeviceInfoUtil.osProductName = (String) c_2.e("android.os.SystemProperties",
                        "get", new Class[]{String.class}, new Object[]{"ro.product.name"});
            } catch (Exception e) {
                androidx.appcompat.widget.d.g(e, new StringBuilder("getOsProductName error:"), "AcDeviceInfoUtil");
            }
            osProductName = DeviceInfoUtil.osProductName;
        }
        // 15、产品名称 ?
        newBuilder.addHeader("", URLEncoder.encode("" + osProductName, StandardCharsets.UTF_8.name()));
        // The OTA version is read once in the same way, and an empty value is read again later.
        String osOtaVersion;
        if (!TextUtils.isEmpty(DeviceInfoUtil.osOtaVersion)) {
            osOtaVersion = DeviceInfoUtil.osOtaVersion;
        } else {
            try {
                DeviceInfoUtil.osOtaVersion = (String) c_2.e("android.os.SystemProperties",
                        "get", new Class[]{String.class}, new Object[]{"ro.build.version.ota"});
            } catch (Exception e) {
                androidx.appcompat.widget.d.g(e, new StringBuilder("getOsOtaVersion error:"), "AcDeviceInfoUtil");
            }
            osOtaVersion = DeviceInfoUtil.osOtaVersion;
        }
        // 16、软件版本属性 ?
        newBuilder.addHeader("X-Sys-Rotaver", URLEncoder.encode("" + osOtaVersion, StandardCharsets.UTF_8.name()));
        // If no provider answers this authority, "" + null gives the literal header value "null".
        ProviderInfo accountProvider = context.getPackageManager()
                .resolveContentProvider("com.usercenter.authorities.provider.open", 0);
        newBuilder.addHeader(
                "X-App-AcPackage",
                "" + (accountProvider != null ? accountProvider.packageName : null));
        // The provider is resolved a second time here to find the version; the value ends as 0 if
        // there is no provider, no PackageInfo, or any exception.
        ProviderInfo accountVersionProvider = context.getPackageManager()
                .resolveContentProvider("com.usercenter.authorities.provider.open", 0);
        String accountAppPkgName;
        if (accountVersionProvider != null) {
            accountAppPkgName = accountVersionProvider.packageName;
        } else {
            accountAppPkgName = null;
        }
        int accountAppVersion;
        if (TextUtils.isEmpty(accountAppPkgName)) {
            Log.e("AcDeviceInfoUtil", "accountAppPkgName is empty");
            accountAppVersion = 0;
        } else {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(accountAppPkgName, 0);
                if (packageInfo != null) {
                    accountAppVersion = packageInfo.versionCode;
                } else {
                    accountAppVersion = 0;
                }
            } catch (Exception e) {
                Log.e("AcDeviceInfoUtil", e.getMessage());
                accountAppVersion = 0;
            }
        }
        newBuilder.addHeader(
                "X-App-AcVersion",
                "" + accountAppVersion);
        newBuilder.addHeader(
                "X-App-OverseaClient",
                "" + overseaClient);
        // The host package comes from the application context's info and is cached after the first
        // request.
        String hostPackage;
        if (!TextUtils.isEmpty(DeviceInfoUtil.hostPackage)) {
            hostPackage = DeviceInfoUtil.hostPackage;
        } else {
            hostPackage = context.getApplicationContext().getApplicationInfo().packageName;
            DeviceInfoUtil.hostPackage = hostPackage;
        }
        newBuilder.addHeader(
                "X-App-HostPackage",
                hostPackage);
        // The version code of context.getPackageName() is turned into a string; a missing package
        // gives "", which is cached but read again next time.
        String hostVersion;
        if (!TextUtils.isEmpty(DeviceInfoUtil.hostVersion)) {
            hostVersion = DeviceInfoUtil.hostVersion;
        } else {
            String hostPackageName = context.getPackageName();
            PackageManager packageManager = context.getPackageManager();
            try {
                hostVersion = String.valueOf(packageManager.getPackageInfo(hostPackageName, 0).versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("AcDeviceInfoUtil", e.getMessage());
                hostVersion = "";
            }
            DeviceInfoUtil.hostVersion = hostVersion;
        }
        newBuilder.addHeader("X-App-HostVersion", hostVersion);
        // The fold mode is read from global settings on every request with no caching, because it
        // can change while the app runs; null or an error gives "".
        String foldMode;
        try {
            foldMode = Settings.Global.getString(context.getContentResolver(), "oplus_system_folding_mode");
        } catch (Exception e) {
            Log.e("AcDeviceInfoUtil", e.getMessage());
            foldMode = null;
        }
        newBuilder.addHeader("X-App-FoldMode", foldMode == null ? "" : foldMode);
        // The device name is found through two reflective getDeviceName attempts: the named class
        // first, then a decoded class name if the first gave nothing.
        String deviceName;
        if (!TextUtils.isEmpty(DeviceInfoUtil.deviceName)) {
            deviceName = DeviceInfoUtil.deviceName;
        } else {
            if (TextUtils.isEmpty(DeviceInfoUtil.deviceName)) {
                try {
                    DeviceInfoUtil.deviceName = (String) c_2.e("com.oplus.os.OplusBuild",
                            "getDeviceName", new Class[]{Context.class}, new Object[]{context});
                } catch (Exception e) {
                    androidx.appcompat.widget.d.g(e, new StringBuilder("getDeviceName error1:"), "AcDeviceInfoUtil");
                }
            }
            if (TextUtils.isEmpty(DeviceInfoUtil.deviceName)) {
                String buildClassName = StringCodec.decode("");
                try {
                    DeviceInfoUtil.deviceName = (String) c_2.e(buildClassName, "getDeviceName",
                            new Class[]{Context.class}, new Object[]{context});
                } catch (Exception e) {
                    androidx.appcompat.widget.d.g(e, new StringBuilder("getDeviceName error2:"), "AcDeviceInfoUtil");
                }
            }
            deviceName = DeviceInfoUtil.deviceName;
        }
        newBuilder.addHeader(
                "X-Safety-DeviceName", URLEncoder.encode("" + deviceName, StandardCharsets.UTF_8.name()));
        // The market name comes from the named property, then from a decoded key if that was
        // empty, and is cached like the other properties.
        String marketName;
        if (!TextUtils.isEmpty(DeviceInfoUtil.marketName)) {
            marketName = DeviceInfoUtil.marketName;
        } else {
            if (TextUtils.isEmpty(DeviceInfoUtil.marketName)) {
                try {
                    DeviceInfoUtil.marketName = (String) c_2.e("android.os.SystemProperties",
                            "get", new Class[]{String.class}, new Object[]{"ro.vendor.oplus.market.name"});
                } catch (Exception e) {
                    androidx.appcompat.widget.d.g(e, new StringBuilder("getPhoneMarketName error1:"),
                            "AcDeviceInfoUtil");
                }
            }
            if (TextUtils.isEmpty(DeviceInfoUtil.marketName)) {
                Object[] args = {StringCodec.decode("")};
                try {
                    DeviceInfoUtil.marketName = (String) c_2.e("android.os.SystemProperties",
                            "get", new Class[]{String.class}, args);
                } catch (Exception e) {
                    androidx.appcompat.widget.d.g(e, new StringBuilder("getPhoneMarketName error2:"),
                            "AcDeviceInfoUtil");
                }
            }
            marketName = DeviceInfoUtil.marketName;
        }
        newBuilder.addHeader(
                "X-Safety-MarketName",
                URLEncoder.encode("" + marketName, StandardCharsets.UTF_8.name()));
        // 26、签名需要的头
        AcNeedEncrypt acNeedEncrypt = (AcNeedEncrypt) com.garberex.appcompat.animation.g.i(originRequest, AcNeedEncrypt.class);
        // Empty when no AcNeedEncrypt value was found for this request; otherwise its version() is
        // sent.
        String version = acNeedEncrypt != null ? acNeedEncrypt.version() : "";
        newBuilder.addHeader("X-Envelope-Version", version);
        newBuilder.addHeader("X-Sign-Key", appKey);
        newBuilder.addHeader("X-App-AcAppKey", appKey);
        // This label matches the signAlgorithm entry put into the signed map below.
        newBuilder.addHeader("X-Sign-Algorithm", "HMAC1_SK");
        // 27、请求时间
        long requestTime = System.currentTimeMillis();
        // The same millisecond value goes into the header and into the signed string, so the
        // receiver can rebuild the signature from the header.
        newBuilder.addHeader("X-RequestTime", "" + requestTime);
        // 28、签名
        String sign = "";
        String signK = appKey;
        String signS = signSecret;
        String bodyMd5 = "";
        String requestTimeStr = "" + requestTime;
        //参数列表
        TreeMap<String, String> treeMap = new TreeMap<>();
        // The TreeMap iterates keys in natural order: requestBody, then requestTime ('B' 66 sorts
        // before 'T' 84), then signAlgorithm ('r' before 's').
        treeMap.put("signAlgorithm", "HMAC1_SK");
        byte[] bodyBytes = null;
        RequestBody body = originRequest.body();
        if (body != null) {
            // The body is written into a scratch buffer, and all of its bytes are read out for the
            // digest; the original body object is still what the new request sends.
            try (Buffer buffer = new Buffer()) {
                body.writeTo(buffer);
                bodyBytes = buffer.getBuffer().readByteArray();
            } catch (IOException e) {
                Log.e(TAG, "calculateBodyMd5 Exception " + e.getMessage());
            }
        }
        if (bodyBytes != null) {
            try {
                MessageDigest digest = MessageDigest.getInstance("");
                digest.update(bodyBytes);
                byte[] digestBytes = digest.digest();
                StringBuilder hex = new StringBuilder("");
                // Each signed byte is turned into 0–255 and padded to two hex digits. For example,
                // byte -1 becomes 255 and gives "ff", and byte 10 gives "0a".
                for (int index = 0; index < digestBytes.length; index++) {
                    int value = digestBytes[index];
                    if (value < 0) {
                        value += 256;
                    }
                    if (value < 16) {
                        hex.append("0");
                    }
                    hex.append(Integer.toHexString(value));
                }
                bodyMd5 = hex.toString();
            } catch (NoSuchAlgorithmException e) {
                m1.f("AcIntercept.MD5", "calcMd5 fail, " + e.getMessage());
                bodyMd5 = "";
            }
            Log.i(TAG, "calculate  bytes.length:" + bodyBytes.length + "" + bodyMd5);
        } else {
            Log.e(TAG, "calculateBodyMd5 readByteArray empty");
            bodyMd5 = "";
        }
        treeMap.put("requestBody", bodyMd5);
        treeMap.put("requestTime", requestTimeStr);
        // Entries with a null value are dropped, the rest are mapped by p2_2(1), and they are
        // joined with "&"; appKey is then appended with no separator.
        String signPlan = (String) treeMap.entrySet()
                .stream()
                .filter(new EntryValueFilter())
                .map(new p2_2(1))
                .collect(Collectors.joining("&"));
        signPlan = signPlan + signK;
        String methodHmacSHA1 = "HmacSHA1";
        try {
            // Any failure in key setup or doFinal is caught, and the request still goes out with
            // an empty X-Sign.
            byte[] secertBytes = signS.getBytes(StandardCharsets.UTF_8);
            SecretKeySpec secretKey = new SecretKeySpec(secertBytes, methodHmacSHA1);
            Mac instance = Mac.getInstance(methodHmacSHA1);
            instance.init(secretKey);
            byte[] byteResult = instance.doFinal(signPlan.getBytes(StandardCharsets.UTF_8));
            // HmacSHA1 gives 20 bytes, which Base64 encodes as 28 characters; NO_WRAP keeps a
            // newline out of the header value.
            sign = Base64.encodeToString(byteResult, Base64.DEFAULT | Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "hmacSHA1Encrypt Exception " + e.getMessage());
            sign = "";
        }
        newBuilder.addHeader("X-Sign", sign);
        // 29、安卓区域标记
        newBuilder.addHeader("X-LanguageTag", "" + Locale.getDefault().toLanguageTag());
        // 30、安卓区域标记
        String acceptLanguage = overseaClient ? "" : "";
        // From OS version code 24 on, the value comes from a string resource in the "oplus"
        // package; any error in that lookup keeps the starting value.
        if (DeviceInfoUtil.getOplusOsVersionCode() >= 24) {
            try {
                int identifier = context.getResources().getIdentifier("language_values_exam", "string", "oplus");
                if (-1 != identifier) {
                    acceptLanguage = context.getResources().getString(identifier);
                }
            } catch (Exception e) {
                androidx.appcompat.widget.d.g(e, new StringBuilder("getResource Error:"), "AcDeviceInfoUtil");
            }
        } else {
            String language = Locale.getDefault().toLanguageTag();
            if ("".equalsIgnoreCase(language)) {
                acceptLanguage = "";
            } else {
                // Language and country are joined with a dash. For example, "en-US" gives "en-US",
                // while "fr" has no country and gives "fr-".
                Locale primaryLocale = Locale.forLanguageTag(language);
                acceptLanguage = primaryLocale.getLanguage() + "-" + primaryLocale.getCountry();
            }
        }
        newBuilder.addHeader("Accept-Language", "" + acceptLanguage);
        // Only the copy with the added headers is sent on.
        return chain.proceed(newBuilder.build());
    }
}
