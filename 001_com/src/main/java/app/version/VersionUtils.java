/*
 * Reports whether the OplusOS version is at least 22, logging the error and returning false if the
 * version lookup throws anything.
 */
package app.version;

import com.oplus.os.OplusBuild;
import com.oplus.rensalia.base.utils.LogUtil;

public final class VersionUtils {
    public static synchronized boolean isOplusOsVersionAtLeast22() {
        boolean atLeast22;
        try {
            atLeast22 = OplusBuild.getOplusOSVERSION() >= 22;
        } catch (Throwable throwable) {
            LogUtil.error("VersionUtils", "Get OsVersion Exception : " + throwable.toString());
            return false;
        }
        return atLeast22;
    }
}
