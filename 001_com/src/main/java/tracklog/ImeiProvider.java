/*
 * Answers the logger's device-identifier request with an empty string.
 */
package tracklog;

import com.oplus.log.Settings;

public final class ImeiProvider implements Settings.IImeiProvider {
    @Override
    public String getDeviceImei() {
        return "";
    }
}
