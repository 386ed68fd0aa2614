/*
 * Parameterless background app custom launch event, using the ITrackData defaults for
 * reportability and parameters.
 */
package com.oplus.rensalia.third.dcs.data

// 背景应用自启动
internal class BgAppLaunchTrack : ITrackData {
    private companion object {}

    override fun getEventName(): String {
        return "bg_app_custom_launch"
    }

    override fun getCategory(): String {
        return "210001"
    }
}
