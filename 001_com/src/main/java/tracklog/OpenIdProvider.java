/*
 * Answers the logger's open-ID parameter request with a new, empty map on each call.
 */
package tracklog;

import com.oplus.log.Settings;

import java.util.HashMap;

public final class OpenIdProvider implements Settings.IOpenIdProvider {
    @Override
    public HashMap<String, String> getOpenIdParams() {
        return new HashMap<>();
    }
}
