/*
 * Holds one engine entry of a remotely delivered configuration, with each field tagged by a
 * FieldIndex position, and turns it into the two shapes other code uses. getAIFile copies the
 * entry into an AIFile marked with the engine unit type for downloading. getUnitPublish reports
 * the entry's unit id, type and publish version. Neither method changes the entry.
 */
package com.oplus.rensalia.mdp.data

import androidx.annotation.Keep
import com.heytap.nearx.tangramconfig.anotation.FieldIndex
import com.oplus.rensalia.configuration.data.UnitType
import com.oplus.rensalia.downloadmanager.data.AIFile
import com.oplus.aiunit.third.mdp.data.UnitPublish

@Keep
data class NearXEngineConfig(
    @FieldIndex(index = 1)
    var unitId: Int = 0,
    @FieldIndex(index = 2)
    var unitVersion: Long = 0,
    @FieldIndex(index = 3)
    var publishVersion: Long = 0,
    @FieldIndex(index = 4)
    var fileUrl: String = "",
    @FieldIndex(index = 5)
    var fileSize: Long = 0,
    @FieldIndex(index = 6)
    var fileHash: String = "",
    @FieldIndex(index = 7)
    var fileName: String = "",
    @FieldIndex(index = 8)
    var autoDownloadPriority: Int = -1,
    @FieldIndex(index = 9)
    var fileUrlHighSpeed: String = "",
) {
    fun getAIFile(): AIFile {
        val file = AIFile()
        file.publishVersion = publishVersion
        file.unitId = unitId
        file.unitVersion = unitVersion
        file.unitType = UnitType.ENGINE.value
        file.fileUrl = fileUrl
        file.fileSize = fileSize
        file.fileHash = fileHash
        // When fileName is empty, the name falls back to unitId-unitVersion, so unit 12 at version
        // 3 gives "12-3".
        file.fileName = fileName.ifEmpty {
            file.unitId.toString() + "-" +
                    file.unitVersion.toString()
        }
        file.autoDownloadPriority = autoDownloadPriority
        file.fileUrlHighSpeed = fileUrlHighSpeed
        return file
    }

    fun getUnitPublish(): UnitPublish {
        // The publish record has querySuccess and isConfigExist set to true on every call,
        // whatever the field values are.
        return UnitPublish(
            unitId,
            UnitType.ENGINE.value,
            publishVersion,
            querySuccess = true,
            isConfigExist = true
        )
    }
}
