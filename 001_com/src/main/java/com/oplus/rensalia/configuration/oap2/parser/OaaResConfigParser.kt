/*
 * Builds a ResConfig for an OAA resource file from its metadata Bundle, which must hold the
 * integer keys oaaId and oaaVersion, or the result is null. The schema version from Oap2Utils
 * decides whether ApkUtils is asked if the plugin sits inside an apk. Only in that case are unzip
 * directories listed and the type set to APK instead of OAP2. The file's name, length and SHA-256
 * hash, plus the OAA storage dir, fill the rest.
 */
package com.oplus.rensalia.configuration.oap2.parser

import android.content.Context
import android.os.Bundle
import com.oplus.rensalia.base.BaseApplication
import com.oplus.rensalia.base.utils.FileUtil2
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.configuration.data.UnitType
import com.oplus.rensalia.configuration.oap2.ApkUtils
import com.oplus.rensalia.configuration.oap2.Oap2Utils
import com.oplus.rensalia.orange.data.ResConfig
import com.oplus.rensalia.orange.data.ResType
import java.io.File

class OaaResConfigParser : IOap2ResConfigParser {
    companion object {
        private const val TAG = "OaaResConfigParser"
    }

    override fun parseResConfig(metaData: Bundle, resFile: File): ResConfig? {
        // containsKey is checked first because getInt returns 0 for a missing key, which would
        // pass as a real id.
        if (!metaData.containsKey("oaaId")) {
            LogUtil.warn(TAG, "parseResConfig:no oaaId")
            return null
        }
        val oaaId = metaData.getInt("oaaId")
        if (!metaData.containsKey("oaaVersion")) {
            LogUtil.warn(TAG, "parseResConfig:no oaaVersion")
            return null
        }
        val oaaVersion = metaData.getInt("oaaVersion")
        val schemaVersion = Oap2Utils.getSchemaVersionByMeta(metaData)
        // schema 3+ may carry the plugin inside an apk
        val isApk =
            schemaVersion.first >= 3 && ApkUtils.isPluginInApk(oaaId, resFile.absolutePath)
        // With a schema first of 2, the && short-circuits, so ApkUtils is never called and the
        // list stays empty.
        val unZipDirList = if (isApk) {
            val context: Context = BaseApplication.getApplication().applicationContext
            Oap2Utils.getUnZipDirList(context, resFile)
        } else {
            emptyList()
        }
        val resType = if (isApk) {
            ResType.APK
        } else {
            ResType.OAP2
        }
        LogUtil.info(
            TAG,
            "parseResConfig $oaaId-$oaaVersion :$schemaVersion :$unZipDirList :$resType"
        )
        // A null hash or storage dir becomes an empty string instead of failing the parse.
        return ResConfig(
            oaaId.toString(), oaaVersion, resFile.name, resFile.length(),
            FileUtil2.getFileSha256Hash(resFile, false) ?: "", resType,
            UnitType.getStorageDir(UnitType.OAA) ?: "",
            unzipDirList = unZipDirList, schemaVersion = schemaVersion
        )
    }
}
