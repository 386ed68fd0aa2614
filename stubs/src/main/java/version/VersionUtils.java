/*
 * Stand-in for the vendor widget library's OS version helper version.VersionUtils, which no
 * registry serves: the vendor OS version as com.oplus.os.OplusBuild reports it (0 without the
 * vendor OS).
 */
package version;

import com.oplus.os.OplusBuild;

public final class VersionUtils {

    private VersionUtils() {
    }

    public static int getVersion() {
        return OplusBuild.getOplusOSVERSION();
    }
}
