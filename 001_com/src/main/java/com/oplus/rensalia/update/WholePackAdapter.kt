/*
 * Rewrites a remote unit config into whole-pack form. The batch file becomes the config's only
 * file, and a map keyed by each file's name, size and hash records its unit type, id and version.
 */
package com.oplus.rensalia.update

import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.wholepack.UnitInfo
import com.oplus.rensalia.configuration.data.remote.RemoteUnitConfig
import com.oplus.rensalia.downloadmanager.data.AIFile
import unit.key.UnitKeyFactory

object WholePackAdapter {
    private const val TAG: String = "WholePackAdapter"

    /**
     * Stamps the config's publish version, unit id and unit version onto the batch file object
     * itself, tags it as batch and returns it. Returns null when there is no batch file.
     */
    private fun constructAIFile(config: RemoteUnitConfig): AIFile? {
        return config.batchFile?.apply {
            publishVersion = config.publishVersion
            unitId = config.unitId
            unitType = "batch"
            unitVersion = config.unitVersion
        } ?: run {
            LogUtil.warn(TAG, "getBatchAIFile:batchFile empty")
            return null
        }
    }

    fun adapt(config: RemoteUnitConfig){
        val file = constructAIFile(config) ?: run {
            LogUtil.warn(TAG, "adapt:construct batch file info failed:${config.batchFile}")
            return
        }
        val aiFiles = config.getAIFiles()
        if(aiFiles.isNullOrEmpty()){
            LogUtil.warn(TAG, "adapt:files empty")
            return
        }
        // A later file whose name, size and hash yield the same key replaces the earlier entry.
        val map = mutableMapOf<String, UnitInfo>()
        for (aiFile in aiFiles) {
            val fileName = aiFile.fileName
            val fileSize = aiFile.fileSize
            val fileHash = aiFile.fileHash
            val key = UnitKeyFactory.createKey(fileName, fileSize, fileHash)
            map[key] = UnitInfo(aiFile.unitType, aiFile.unitId.toString(), aiFile.unitVersion.toInt())
        }
        // Reached only when both the batch file and the files exist. An early exit leaves fileList
        // and batchCheckInfo unchanged, though the batch file may already be stamped.
        config.fileList = listOf(file)
        config.batchCheckInfo = map
    }
}
