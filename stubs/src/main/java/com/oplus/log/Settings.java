/* Stand-in for the log library's settings holder com.oplus.log.Settings, which no registry serves: only the identifier provider interfaces the program implements. */
package com.oplus.log;

import java.util.HashMap;

public final class Settings {

    private Settings() {
    }

    public interface IImeiProvider {
        String getDeviceImei();
    }

    public interface IOpenIdProvider {
        HashMap<String, String> getOpenIdParams();
    }
}
