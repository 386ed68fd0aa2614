/*
 * Turns one remote OAA entry into the two records other code consumes: an AIFile download record,
 * copied field by field and tagged with the OAA unit type, and a UnitPublish record.
 */
package com.oplus.rensalia.configuration.data.remote

import androidx.annotation.Keep
import com.oplus.rensalia.configuration.data.UnitType
import com.oplus.rensalia.downloadmanager.data.AIFile
import com.oplus.aiunit.third.mdp.data.UnitPublish

/**
 * OAA config from remote server
 */
@Keep
data class RemoteOaaConfig(
    var oaaId: Int = 0,
    var oaaVersion: Long = 0,
    var publishVersion: Long = 0,
    var fileUrl: String = "",
    var fileSize: Long = 0,
    var fileHash: String = "",
    var fileName: String = "",
    var oaaType: String = "",
    var autoDownloadPriority: Int = -1,
    var fileUrlHighSpeed: String = "",
) {
    /**
     * Builds a new AIFile on each call; unitId and unitVersion are set before the name fallback
     * reads them, so with an empty fileName, oaaId 12 and oaaVersion 3, the name becomes "12-3".
     */
    fun getAIFile(): AIFile {
        val file = AIFile()
        file.publishVersion = publishVersion
        file.unitId = oaaId
        file.unitVersion = oaaVersion
        file.unitType = UnitType.OAA.value
        file.fileUrl = fileUrl
        file.fileSize = fileSize
        file.fileHash = fileHash
        // Fall back to "<unitId>-<unitVersion>" when no file name is given
        file.fileName = fileName.let { if (it.isEmpty()) "${file.unitId}-${file.unitVersion}" else it }
        file.autoDownloadPriority = autoDownloadPriority
        file.fileUrlHighSpeed = fileUrlHighSpeed
        return file
    }

    /**
     * Sets querySuccess and isConfigExist to true in every case; only the id, OAA type and
     * publishVersion come from this entry.
     */
    fun getOaaPublish(): UnitPublish {
        return UnitPublish(oaaId, UnitType.OAA.value, publishVersion, querySuccess = true, isConfigExist = true)
    }
}
