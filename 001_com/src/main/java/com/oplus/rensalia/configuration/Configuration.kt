/*
 * Holds one unit's configuration as a mutable record; LocalRepository stores it as a JSON string
 * keyed by unitId and parses it back.
 */
package com.oplus.rensalia.configuration

import androidx.annotation.Keep

/**
 * Keeps the class and its fields from being stripped or renamed by code shrinking, so stored JSON
 * field names still match.
 */
@Keep
class Configuration {
    companion object {
        private const val TAG = "Configuration"
    }

    /**
     * Serves as the cache and storage key in LocalRepository, so it must be set before saving.
     */
    var unitId = ""

    var version = 0L

    var name = ""

    var fileUrl = ""

    var fileHash = ""

    var fileName = ""

    var fileSize = 0L

    var detectorConfig = ""

    var detectorParams = ""

    var unitType = UnitType.Other

    var configCode = ""

    var globalVersionSnap = 0L

    var fullyChecked = false

    override fun toString(): String {
        return StringBuilder()
            .append("Configuration(")
            .append("unitId='").append(unitId)
            .append("', version='").append(version)
            .append("', name='").append(name)
            .append("', fileUrl='").append(fileUrl)
            .append("', fileHash='").append(fileHash)
            .append("', fileName='").append(fileName)
            .append("', fileSize=").append(fileSize)
            .append(", detectorConfig='").append(detectorConfig)
            .append("', detectorParams='").append(detectorParams)
            .append("', unitType=").append(unitType)
            .append(", configCode='").append(configCode)
            .append("', globalVersionSnap=").append(globalVersionSnap)
            .append(", fullyChecked=").append(fullyChecked)
            .append(")")
            .toString()
    }
}
