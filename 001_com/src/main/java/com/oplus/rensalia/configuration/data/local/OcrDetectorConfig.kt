/*
 * Configuration for an OCR detector that adds a static OCR switch to the detector settings. The
 * switch is carried through cloning and copying, and it gates forced enabling from request extras.
 */
package com.oplus.rensalia.configuration.data.local

import android.os.Bundle
import androidx.annotation.Keep

@Keep
class OcrDetectorConfig : DetectorConfig() {

    companion object {

        val OCR_UNITS =
            arrayOf("ocr_detection", "ocr_recognition", "ocr_ar")

        private const val PARAM_KEY_OCR_TYPE = "ai::key::ocr::ocr_type"
    }

    var isStaticOcrEnable = true

    override fun clone(): OcrDetectorConfig {
        val config = OcrDetectorConfig()
        buildLocalOcrDetector(config)
        return config
    }

    fun buildLocalOcrDetector(config: OcrDetectorConfig) {
        super.buildLocalDetector(config)
        config.isStaticOcrEnable = isStaticOcrEnable
    }

    /**
     * This copies in the opposite direction to buildLocalOcrDetector: values flow from the
     * argument into this instance, not out of it.
     */
    fun copyOcrDetector(config: OcrDetectorConfig, shallow: Boolean = false) {
        super.copyDetector(config, shallow)
        isStaticOcrEnable = config.isStaticOcrEnable
    }


    override fun forceEnableByExtras(extras: Bundle?): Boolean {
        if (!isStaticOcrEnable) {
            return false
        }
        // A null bundle or a missing key gives 0, so only an explicit type of 1 forces the
        // detector on; a type of 2 returns false.
        val type = extras?.getInt(PARAM_KEY_OCR_TYPE, 0) ?: 0
        return type == 1
    }

    override fun toString(): String {
        // Removes the last character of the parent string, then appends the flag followed by a
        // closing parenthesis.
        return "${super.toString().dropLast(1)}, isStaticOcrEnable=$isStaticOcrEnable)"
    }
}
