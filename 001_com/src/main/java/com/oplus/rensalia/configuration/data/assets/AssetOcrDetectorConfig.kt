/*
 * Adds one flag, isStaticOcrEnable, on top of the asset detector configuration and carries it
 * through every conversion. toOcrDetectorConfig builds a local OcrDetectorConfig through
 * buildDetector, and clone builds another asset instance through buildAssetDetector; each then
 * copies the flag. The flag defaults to true, so a source that never sets it yields an enabled
 * value in both copies.
 */
package com.oplus.rensalia.configuration.data.assets

import androidx.annotation.Keep
import com.oplus.rensalia.base.utils.IndentingPrintWriter
import com.oplus.rensalia.configuration.data.local.OcrDetectorConfig
import dump.registry.DumpTag
import java.io.PrintWriter

@Keep
class AssetOcrDetectorConfig : AssetDetectorConfig() {
    var isStaticOcrEnable = true

    override fun dumpInfo(dumpTag: DumpTag, writer: PrintWriter) {
        val indentingPrintWriter = writer as IndentingPrintWriter
        super.dumpInfo(dumpTag, writer)
        indentingPrintWriter.println("----------------------------")
        indentingPrintWriter.println("AssetOcrDetectorConfig specific field: ")
        indentingPrintWriter.increaseIndent()
        printIfNotEmpty("isStaticOcrEnable", isStaticOcrEnable, indentingPrintWriter)
        indentingPrintWriter.decreaseIndent()
    }

    fun toOcrDetectorConfig(): OcrDetectorConfig {
        val result = OcrDetectorConfig()
        buildOcrDetector(result)
        return result
    }

    fun buildOcrDetector(config: OcrDetectorConfig) {
        buildDetector(config)
        config.isStaticOcrEnable = this.isStaticOcrEnable
    }

    fun buildAssetOcrDetector(config: AssetOcrDetectorConfig) {
        buildAssetDetector(config)
        config.isStaticOcrEnable = this.isStaticOcrEnable
    }

    override fun toString(): String {
        return super.toString().dropLast(1) +
                ", isStaticOcrEnable=$isStaticOcrEnable)"
    }

    /**
     * Goes through buildAssetOcrDetector so that the returned type stays AssetOcrDetectorConfig
     * and carries the flag.
     */
    override fun clone(): AssetOcrDetectorConfig {
        return AssetOcrDetectorConfig().apply {
            this@AssetOcrDetectorConfig.buildAssetOcrDetector(this)
        }
    }

}
