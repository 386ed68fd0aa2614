/*
 * Remote description of a downloadable engine. It converts into a UnitPublish, which marks the
 * engine as queried with an existing config, and into an AIFile that holds its download fields.
 */
package com.oplus.rensalia.configuration.data.remote

import androidx.annotation.Keep
import com.oplus.rensalia.configuration.data.UnitType
import com.oplus.rensalia.downloadmanager.data.AIFile
import com.oplus.aiunit.third.mdp.data.UnitPublish

@Keep
data class RemoteEngineConfig(
    var unitId: Int = 0,
    var unitVersion: Long = 0,
    var publishVersion: Long = 0,
    var fileUrl: String = "",
    var fileSize: Long = 0,
    var fileHash: String = "",
    var fileName: String = "",
    var autoDownloadPriority: Int = -1,
    var fileUrlHighSpeed: String = ""
) {
    fun getUnitPublish(): UnitPublish {
        return UnitPublish(
            unitId,
            UnitType.ENGINE.value,
            publishVersion,
            querySuccess = true,
            isConfigExist = true
        )
    }

    /**
     * Fields are copied one for one, but the unit type is always set to ENGINE, whatever the
     * source.
     */
    fun getAIFile(): AIFile {
        val aiFile = AIFile()
        aiFile.publishVersion = publishVersion
        aiFile.unitId = unitId
        aiFile.unitVersion = unitVersion
        aiFile.unitType = UnitType.ENGINE.value
        aiFile.fileUrl = fileUrl
        aiFile.fileSize = fileSize
        aiFile.fileHash = fileHash
        // An empty name falls back to unit id and version, so id 7 and version 3 give "7-3".
        aiFile.fileName = fileName.ifEmpty { "${aiFile.unitId}-${aiFile.unitVersion}" }
        aiFile.autoDownloadPriority = autoDownloadPriority
        aiFile.fileUrlHighSpeed = this.fileUrlHighSpeed
        return aiFile
    }
}
