/*
 * Tracks an OCR service event, passing event as the base event id; the map holds only callPkg, so
 * event is not a field.
 */
package com.oplus.rensalia.dcs.data

/**
 * Description:TrackData for ocr service
 */
data class OcrServiceCall(var event: String, var callPkg: String) :
    BaseData("ocr_service", event) {

    override fun objectToMap(): MutableMap<String, String> {
        return HashMap<String, String>().apply {
            this["call_pkg"] = callPkg
        }
    }

    override fun toString(): String {
        return "[event: $event, callPkg: $callPkg]"
    }
}
