/*
 * Stand-in for the cloud config SDK's device description com.heytap.nearx.tangramconfig.device.ApkBuildInfo,
 * which no registry serves: channel, build number, region, gray bucket and the custom parameters
 * sent along with a config request.
 */
package com.heytap.nearx.tangramconfig.device

class ApkBuildInfo(
    val channelId: String,
    val buildNo: String,
    val region: String,
    val adg: Int = 0,
    val customParams: Map<String, String> = emptyMap()
)
