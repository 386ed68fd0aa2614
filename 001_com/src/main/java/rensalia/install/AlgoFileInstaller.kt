package rensalia.install

import com.oplus.rensalia.base.utils.FileUtil2
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.wholepack.UnitInfo
import com.oplus.rensalia.configuration.data.UnitType
import java.io.File
import unit.key.UnitKeyFactory

internal object AlgoFileInstaller {
    private const val TAG = "ZipUtils"

    /**
     * Builds a key from the file's name, length and SHA-256 and looks it up in matchInfo. Returns
     * installAction's result for an OAP or OAA unit. Returns 40 when the file is missing, nothing
     * matches, or the type is unknown.
     */
    @JvmStatic
    fun install(
        matchInfo: Map<String, UnitInfo>,
        unzipFile: File,
        installAction: (String, Int, File, String) -> Int,
    ): Int {
        if (unzipFile.exists()) {
            // A match needs name, length and hash all equal to those used when matchInfo was
            // keyed.
            val fileKey =
                UnitKeyFactory.createKey(
                    unzipFile.name,
                    unzipFile.length(),
                    FileUtil2.getFileSha256Hash(unzipFile, false) ?: "",
                )
            val unitInfo = matchInfo[fileKey]
            if (unitInfo == null) {
                LogUtil.errorSanitized(TAG, "installAlgoFile:file ${unzipFile.name} can not find matched unit info")
                return 40
            }
            when (unitInfo.type) {
                UnitType.OAP.value -> {
                    return installAction(unitInfo.id, unitInfo.version, unzipFile, unitInfo.type)
                }
                UnitType.OAA.value -> {
                    return installAction(unitInfo.id, unitInfo.version, unzipFile, unitInfo.type)
                }
                else -> LogUtil.warn(TAG, "installAlgoFile:unknown type:$unitInfo")
            }
        }
        return 40
    }
}
