/*
 * Carries remote OCR detector settings, which add one static-OCR flag to the detector fields. It
 * copies them into either a local OcrDetectorConfig or a new remote instance.
 */
package com.oplus.rensalia.configuration.data.remote

import androidx.annotation.Keep
import com.oplus.rensalia.configuration.data.local.OcrDetectorConfig

/**
 * OCR Detector config from remote server
 */
@Keep
class RemoteOcrDetectorConfig : RemoteDetectorConfig() {
    var isStaticOcrEnable: Boolean = false

    /**
     * Each builder fills the detector fields through the parent first and writes the flag last.
     */
    fun buildOcrDetector(config: OcrDetectorConfig) {
        super.buildDetector(config)
        config.isStaticOcrEnable = isStaticOcrEnable
    }

    fun buildRemoteOcrDetector(config: RemoteOcrDetectorConfig) {
        super.buildRemoteDetector(config)
        config.isStaticOcrEnable = isStaticOcrEnable
    }

    public override fun clone(): RemoteOcrDetectorConfig {
        val config = RemoteOcrDetectorConfig()
        buildRemoteOcrDetector(config)
        return config
    }

    /**
     * Drops the last character of the parent's string, appends the flag, and then closes the
     * string with ")".
     */
    override fun toString(): String {
        return super.toString().dropLast(1) +
            ", isStaticOcrEnable=$isStaticOcrEnable" +
            ")"
    }

    fun toOcrDetectorConfig(): OcrDetectorConfig = OcrDetectorConfig().also { buildOcrDetector(it) }
}
