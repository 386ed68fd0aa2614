/*
 * Process-wide detection flags; detectModelType holds one of the two model constants, starting at
 * DETECT_FASTEST_MODEL.
 */
package com.oplus.scanengine.common.settings

object DetectSettings {
    const val DETECT_FASTEST_MODEL = 1
    const val DETECT_NANO_MODEL = 2
    var cropDetectMode: Boolean = false
    var trackMode: Boolean = false
    var preDetectMode: Boolean = false
    var detectModelType = DETECT_FASTEST_MODEL
}
