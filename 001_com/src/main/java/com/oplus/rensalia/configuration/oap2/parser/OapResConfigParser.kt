/*
 * Builds a ResConfig for an OAP resource file from metadata that must hold the integer keys oapId
 * and oapVersion, or the result is null. Unlike the OAA parser it never checks for an apk: the
 * type is always OAP2 and the unzip list is empty.
 */
package com.oplus.rensalia.configuration.oap2.parser

import android.os.Bundle
import com.oplus.rensalia.base.utils.FileUtil2
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.configuration.data.UnitType
import com.oplus.rensalia.configuration.oap2.Oap2Utils
import com.oplus.rensalia.orange.data.ResConfig
import com.oplus.rensalia.orange.data.ResType
import java.io.File

class OapResConfigParser : IOap2ResConfigParser {
    companion object {
        private const val TAG = "OapResConfigParser"
    }

    override fun parseResConfig(metaData: Bundle, resFile: File): ResConfig? {
        // containsKey guards getInt, which yields 0 for absent keys.
        if (!metaData.containsKey("oapId")) {
            LogUtil.warn(TAG, "parseResConfig:no oapId")
            return null
        }
        val oapId = metaData.getInt("oapId")
        if (!metaData.containsKey("oapVersion")) {
            LogUtil.warn(TAG, "parseResConfig:no oapVersion")
            return null
        }
        val oapVersion = metaData.getInt("oapVersion")
        val schemaVersion = Oap2Utils.getSchemaVersionByMeta(metaData)
        LogUtil.info(TAG, "parseResConfig $oapId-$oapVersion :$schemaVersion")
        // The hash is passed through as returned, without the empty-string fallback that the OAA
        // parser applies.
        return ResConfig(
            oapId.toString(), oapVersion, resFile.name, resFile.length(),
            FileUtil2.getFileSha256Hash(resFile, false),
            ResType.OAP2, UnitType.getStorageDir(UnitType.OAP) ?: "",
            unzipDirList = emptyList(), schemaVersion = schemaVersion
        )
    }
}
