package com.oplus.rensalia.third.dcs.data

/**
 * Reported when the last supported config of an LLM detect goes away while its switch was open.
 */
class LlmDisabledEvent(val detectName: String) : ITrackData {

    override fun getEventName(): String {
        return "llm_disabled"
    }

    override fun getParams(): Map<String, String> {
        return HashMap<String, String>().apply {
            put("detect_name", detectName)
            put("timestamp", System.currentTimeMillis().toString())
        }
    }
}
