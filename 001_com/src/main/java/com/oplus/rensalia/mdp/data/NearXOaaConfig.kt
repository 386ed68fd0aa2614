/*
 * Holds one OAA entry of a remotely delivered configuration, with each field tagged by a
 * FieldIndex position, and converts it for downloading and publish reporting. getAIFile maps oaaId
 * and oaaVersion onto the AIFile's generic unit id and version and marks the file with the OAA
 * unit type. getOaaPublish reports the id, type and publish version. oaaType is stored on the
 * entry, but neither method reads it.
 */
package com.oplus.rensalia.mdp.data

import androidx.annotation.Keep
import com.heytap.nearx.tangramconfig.anotation.FieldIndex
import com.oplus.rensalia.configuration.data.UnitType
import com.oplus.rensalia.downloadmanager.data.AIFile
import com.oplus.aiunit.third.mdp.data.UnitPublish

@Keep
data class NearXOaaConfig(
    @FieldIndex(index = 1)
    var oaaId: Int = 0,
    @FieldIndex(index = 2)
    var oaaVersion: Long = 0,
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
    var oaaType: String = "",
    @FieldIndex(index = 9)
    var autoDownloadPriority: Int = -1,
    @FieldIndex(index = 10)
    var fileUrlHighSpeed: String = "",
) {
    fun getAIFile(): AIFile {
        val file = AIFile()
        file.publishVersion = publishVersion
        file.unitId = oaaId
        file.unitVersion = oaaVersion
        // UnitType.OAA here, unlike UnitType.ENGINE in the engine config, is the only value that
        // marks this file as an OAA download.
        file.unitType = UnitType.OAA.value
        file.fileUrl = fileUrl
        file.fileSize = fileSize
        file.fileHash = fileHash
        // When fileName is empty, the name falls back to oaaId-oaaVersion, so id 7 at version 40
        // gives "7-40".
        file.fileName = fileName.ifEmpty {
            file.unitId.toString() + "-" +
                    file.unitVersion.toString()
        }
        file.autoDownloadPriority = autoDownloadPriority
        file.fileUrlHighSpeed = fileUrlHighSpeed
        return file
    }

    /**
     * The entry is always published as queried successfully with its config present.
     */
    fun getOaaPublish(): UnitPublish {
        return UnitPublish(
            oaaId,
            UnitType.OAA.value,
            publishVersion,
            querySuccess = true,
            isConfigExist = true
        )
    }
}
