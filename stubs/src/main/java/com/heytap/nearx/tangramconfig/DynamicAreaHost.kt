/*
 * Stand-in for the cloud config SDK's host chooser com.heytap.nearx.tangramconfig.DynamicAreaHost,
 * which no registry serves: the real one picks the config server of the device's area; no config
 * server is reachable here, so it picks none.
 */
package com.heytap.nearx.tangramconfig

class DynamicAreaHost
