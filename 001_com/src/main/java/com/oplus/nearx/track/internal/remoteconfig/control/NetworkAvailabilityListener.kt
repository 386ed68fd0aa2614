package com.oplus.nearx.track.internal.remoteconfig.control

/**
 * Handed to the controller builder in BaseControl as its network callback.
 */
class NetworkAvailabilityListener : com.heytap.nearx.net.a_2 {
    override fun isNetworkAvailable() {
        // the flag is read but nothing is handed back
        com.oplus.nearx.track.internal.common.content.AppContextProvider.networkAvailable
    }
}
