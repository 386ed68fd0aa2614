/*
 * Base type for remote unit entries, adding an optional list of downloadable files to the
 * inherited unit fields. The local conversion dispatches on the concrete subclass, and the file
 * accessor stamps this unit's download priority onto each file.
 */
package com.oplus.rensalia.configuration.data.remote

import androidx.annotation.Keep
import com.oplus.aiunit.configuration.data.base.UnitConfig
import com.oplus.rensalia.downloadmanager.data.AIFile

/**
 * Unit config from remote server
 */
@Keep
open class RemoteUnitConfig : UnitConfig() {
    var fileList: List<AIFile>? = null

    /**
     * Used only as the fallback in remoteTransformToLocal, for instances that match none of the
     * listed subclasses.
     */
    private fun toUnitConfig(): UnitConfig {
        val config = UnitConfig()
        buildUnit(config)
        return config
    }

    /**
     * Unlike buildUnit, this also copies fileList, by reference, so a clone shares the same AIFile
     * objects.
     */
    fun buildRemote(config: RemoteUnitConfig) {
        build(config)
        config.fileList = fileList
    }

    fun buildUnit(config: UnitConfig) {
        build(config)
    }

    public override fun clone(): RemoteUnitConfig {
        val config = RemoteUnitConfig()
        buildRemote(config)
        return config
    }

    /**
     * Overwrites autoDownloadPriority on the listed AIFile objects themselves, so the change is
     * visible to every holder of this list; it returns null when fileList is null.
     */
    fun getAIFiles(): List<AIFile>? {
        val list = fileList
        if (list != null) {
            list.forEach {
                it.autoDownloadPriority = autoDownloadPriority
            }
            return list
        }
        return null
    }

    /**
     * RemoteOcrDetectorConfig must be tested before RemoteDetectorConfig because it is a subclass;
     * in the other order, OCR entries would convert without their static-OCR flag.
     */
    fun remoteTransformToLocal(): UnitConfig {
        return when (this) {
            is RemoteOcrDetectorConfig -> toOcrDetectorConfig()
            is RemoteDetectorConfig -> toDetectorConfig()
            is RemoteEraserConfig -> toEraserConfig()
            is RemoteOapConfig -> toOapConfig()
            is RemoteModelConfig -> toModelConfig()
            else -> toUnitConfig()
        }
    }

    /**
     * Drops the parent's final character and reopens the string to append the file list and
     * priority.
     */
    override fun toString(): String {
        return super.toString().dropLast(1) +
            ", fileList=$fileList" +
            ", autoDownloadPriority=$autoDownloadPriority" +
            ")"
    }
}
