/*
 * Static device-information holder: its public fields are shared mutable state, and its two Oplus
 * queries never throw. The feature check yields false on any exception. The OS version code is
 * tried by a primary lookup and then a fallback, and the result is stored in cachedOsVersionCode.
 */
package crypto3;

import app.track.util.TrackEventUtil;

import com.oplus.nearx.track.internal.common.content.c_2;

public final class DeviceInfoUtil {

    public static int screenWidth;
    public static int screenHeight;
    public static String model;
    public static String brand;
    public static String manufacturer;
    public static String osVersion;
    /**
     * Only positive values count as cached, so a stored zero or negative result is looked up again
     * on the next call.
     */
    public static int cachedOsVersionCode;
    public static String romVersion;
    public static String androidVersion;
    public static String region;
    public static String deviceName;
    public static String deviceId;
    public static String packageName;

    /**
     * 判断设备中是否存在指定的Feature
     */
    public static boolean hasOplusFeature(String feature) {
        boolean hasFeature;
        try {
            // Any exception here, including a failed Boolean cast or unboxing, is caught below and
            // reported as false.
            hasFeature = (Boolean) c_2.d(c_2.e("com.oplus.content.OplusFeatureConfigManager",
                    "getInstance", null, null), new Class[]{String.class}, new Object[]{feature});
        } catch (Exception e) {
            androidx.appcompat.widget.d.g(e, new StringBuilder("getOplusFeature error:"), "AcDeviceInfoUtil");
            hasFeature = false;
        }
        return hasFeature;
    }

    /**
     * 获取Oplus OS系统版本号，获取成功后缓存
     */
    public static int getOplusOsVersionCode() {
        // A positive cached code returns at once and skips both lookups.
        if (cachedOsVersionCode > 0) {
            return cachedOsVersionCode;
        }

        int osVersionCode;
        try {
            osVersionCode = (Integer) c_2.e("com.oplus.os.OplusBuild",
                    "getOplusOSVERSION", new Class[0], null);
        } catch (Exception e) {
            androidx.appcompat.widget.d.g(e, new StringBuilder("getOplusOsRomVersionCode error1:"), "AcDeviceInfoUtil");
            // Zero marks failure and sends control to the fallback lookup.
            osVersionCode = 0;
        }

        // fall back to a second reflective lookup
        if (osVersionCode <= 0) {
            String className = TrackEventUtil.xorString("");
            String methodName = TrackEventUtil.xorString("");
            try {
                // If this throws, the assignment never happens and osVersionCode keeps the value
                // from the first attempt.
                osVersionCode = (Integer) c_2.e(className, methodName, new Class[0], null);
            } catch (Exception e) {
                androidx.appcompat.widget.d.g(e, new StringBuilder("getOplusOsRomVersionCode error2:"),
                        "AcDeviceInfoUtil");
            }
        }
        // Stored even when not positive, so both lookups repeat on later calls until one yields a
        // positive code.
        cachedOsVersionCode = osVersionCode;
        return osVersionCode;
    }
}
