/*
 * Loads OAP and OAA units shipped as OAP2 APKs in the aisubsystemv2/unit subdirectory of
 * DataOap2LoadStrategyPath.PATH_DATA_PREINSTALL. Both loaders get their files from
 * listPreinstalledOapOaa. loadResConfigs passes that list straight to the base loadOap2ResConfigs,
 * tagged with AssetSource.DATA. loadUnitConfigs first runs copyFilesToSubdirIfNeed, then
 * filterOap2Files, then processOap2UnitConfigs. The copy step acts only when the
 * debug.rensalia.data.preinstall.move.files property is true, so files placed at the top level can
 * then be found by the listing.
 */
package com.oplus.rensalia.configuration.data.assets

import android.content.Context
import android.os.Trace
import com.oplus.rensalia.base.compat.SystemPropertiesCompat
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.LogUtil.sanitize
import com.oplus.rensalia.configuration.data.UnitType
import com.oplus.rensalia.configuration.oap2.Oap2Utils
import java.io.File

/**
 * AssetLoadStrategy impl for pre-installed OAP2 asset binaries under the data directory.
 */
class DataOap2LoadStrategy : BaseOSLoadStrategy() {
    companion object {
        private const val TAG = "DataOap2LoadStrategy"
        private const val SUBDIR_UNIT = "aisubsystemv2/unit"
    }

    override val name = "Data OAP2"

    /**
     * Copy files to aisubsystemv2/unit if debug.rensalia.data.preinstall.move.files is true
     */
    private fun copyFilesToSubdirIfNeed() {
        val needMoveFile = SystemPropertiesCompat.getBoolean("debug.rensalia.data.preinstall.move.files")

        if (!needMoveFile) {
            return
        }

        val preinstallDir = File(DataOap2LoadStrategyPath.PATH_DATA_PREINSTALL)
        if (!preinstallDir.exists()) {
            LogUtil.warnSanitized(TAG, "copyFilesToSubdirIfNeed preinstallDir:$preinstallDir not exist")
            return
        }

        // Check or create aisubsystemv2/unit subdirectory
        val unitSubdir = File(preinstallDir, SUBDIR_UNIT)
        if (!unitSubdir.exists()) {
            val created = unitSubdir.mkdirs()
            LogUtil.debugSanitized(TAG, "create unit subdirectory: ${unitSubdir.absolutePath}, result: $created")
        }

        // Scan files in preinstallDir and copy to unitSubdir
        preinstallDir.listFiles()?.forEach { file ->
            if (file.isFile) {
                // Only top-level regular files are copied, and the unit subdirectory itself is
                // skipped by isFile. An existing target is never replaced, so a changed source
                // with the same name keeps the older copy.
                val targetFile = File(unitSubdir, file.name)
                if (!targetFile.exists()) {
                    try {
                        // With overwrite = false, copyTo throws if the target appears after the
                        // exists check; that is caught and logged like any other copy failure.
                        file.copyTo(targetFile, overwrite = false)
                        LogUtil.d(TAG, "copy file: ${LogUtil.sanitize(file.absolutePath)} -> ${LogUtil.sanitize(targetFile.absolutePath)}")
                    } catch (e: Exception) {
                        LogUtil.errorSanitized(TAG, "process file failed: ${file.absolutePath}, error: ${e.message}")
                    }
                } else {
                    LogUtil.debugSanitized(TAG, "file already exists, skip copy: ${targetFile.absolutePath}")
                }
            }
        }
    }

    private fun listPreinstalledOapOaa(context: Context): Map<String, Pair<String, File>> {
        val preinstallDir = File(DataOap2LoadStrategyPath.PATH_DATA_PREINSTALL)
        if (!preinstallDir.exists()) {
            LogUtil.debugSanitized(TAG, "data directory unit folder not exist: $preinstallDir")
            return emptyMap()
        }

        val unitDir = File(preinstallDir, SUBDIR_UNIT)
        // In loadUnitConfigs the copy step runs first and may already have created this directory.
        if (!unitDir.exists() || !unitDir.isDirectory) {
            LogUtil.debugSanitized(TAG, "unit subdirectory not exist: ${unitDir.absolutePath}")
            return emptyMap()
        }

        // Scan the directory for APK files and validate them
        val validApks = unitDir.listFiles()?.filter {
            // The checks are chained with &&, so isValidApk only runs on regular files ending in
            // ".apk". Each later filter reads the APK again through Oap2Utils.
            it.isFile && it.name.endsWith(".apk") && Oap2Utils.isValidApk(context, it)
        }?.filter { apkFile ->
            // Keep only OAP and OAA units
            val unitType = Oap2Utils.getUnitTypeFromApk(context, apkFile)
            UnitType.isOap(unitType) || UnitType.isOaa(unitType)
        }?.filter { apkFile ->
            // Only process OAP2 files with schema version >= 2
            val (major, _) = Oap2Utils.getSchemaVersion(context, apkFile)
            // Only the major part decides: (2, 0) and (3, 1) pass, while (1, 5) is dropped.
            major >= 2
        }?.associateBy({ it.name }) {
            // The value is (parent path, file). The parent becomes the subSource that
            // loadOap2ResConfigs stores in each wrapper. A null from listFiles ends in an empty
            // map via ?:.
            Pair(it.parent ?: unitDir.absolutePath, it)
        } ?: return emptyMap()

        LogUtil.d(TAG, "listPreinstalledOapOaa:file size=${validApks.size}")

        return validApks
    }

    override suspend fun loadResConfigs(
        context: Context,
        onResConfigLoaded: (List<AssetsUnitStore.ResConfigWrapper>) -> Unit,
    ) {
        Trace.beginSection("loadResConfigs-Data-OAP2")
        // get res config in OAP2 schema binaries in data/oplus/os/ai/aisubsystemv2/unit/*.apk

        val preinstalledOAP2FilesList = listPreinstalledOapOaa(context)
        // get res config in OAP2 schema binaries
        val osResConfigList: List<AssetsUnitStore.ResConfigWrapper> =
            loadOap2ResConfigs(
                context,
                preinstalledOAP2FilesList,
                AssetSource.DATA.value,
            )
        LogUtil.d(TAG, "loadResConfigs, osResConfigList size: ${osResConfigList.size}")
        // Called once per load, with an empty list when nothing is found or every file fails.
        onResConfigLoaded(osResConfigList)
        Trace.endSection()
    }

    override suspend fun loadUnitConfigs(context: Context, onUnitLoaded: (AssetUnitConfig) -> Unit) {
        Trace.beginSection("loadUnitConfigs-Data-OAP2")
        // Runs before listing, so files copied in this call are included in the listing below.
        copyFilesToSubdirIfNeed()

        val preinstalledOAP2FilesList = listPreinstalledOapOaa(context)
        val validOap2Files = filterOap2Files(context, preinstalledOAP2FilesList)

        processOap2UnitConfigs(context, validOap2Files, onUnitLoaded)
        Trace.endSection()
    }
}
