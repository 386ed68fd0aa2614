/*
 * Describes a "privacy_ui_show" event from the scene, caller and state given to the constructor,
 * none of which can change afterwards.
 */
package com.oplus.rensalia.third.dcs.data

class PrivacyUiShowTrack(
    val scene: String,
    val caller: String,
    val state : Boolean
) : ITrackData {

    private companion object {
    }

    override fun getEventName(): String {
        return "privacy_ui_show"
    }

    override fun getParams(): MutableMap<String, String> {
        return HashMap<String, String>().apply {
            put("scene", scene)
            put("caller", caller)
            put("state", if (state) "1" else "0")
            // The timestamp is read on each getParams call, so two calls on one instance give
            // different values.
            put("timestamp", System.currentTimeMillis().toString())
        }
    }
}
