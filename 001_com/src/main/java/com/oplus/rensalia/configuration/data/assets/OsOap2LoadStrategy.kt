package com.oplus.rensalia.configuration.data.assets

import android.content.Context
import android.os.Trace
import com.oplus.rensalia.base.utils.FileUtil2
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.configuration.data.UnitType
import com.oplus.rensalia.configuration.data.assets.AssetsUnitStore.ResConfigWrapper
import com.oplus.rensalia.configuration.data.base.ConfigParser
import com.oplus.rensalia.configuration.oap2.Oap2Utils
import java.io.File
import kotlin.io.copyTo

/**
 * Load strategy for Version 2 OS-preinstalled assets.
 *
 * This class handles the loading of assets that are pre-installed in the OS partition
 * under `etc/aisubsystemv2`. These assets are based on the Android Package (APK) format
 * and are checked using a signature verification mechanism.
 */
internal class OsOap2LoadStrategy : BaseOSLoadStrategy() {
    override val name = "OS OAP 2.0"

    companion object {
        private const val TAG = "OsOap2LoadStrategy"

        private const val OS_DIR_AISUBSYSTEM_V2 = "etc/aisubsystemv2"

        private const val OS_SUBDIR_UNIT_V2 = "unit"
        private const val DEBUG_BENCHMARK_DIR_NAME = "debugbenchmark"
    }

    /**
     * A helper method to list, filter, and validate pre-installed OAP/OAA APK files from the OS.
     *
     * It performs several checks on each APK file:
     * 1. Its name ends with `.apk`.
     * 2. Passes signature verification via [Oap2Utils.isValidApk].
     * 3. Its unit type is either OAP or OAA.
     * 4. Its schema version is at least 2.
     *
     * @param context The application context used for package info operations.
     * @return A map where keys are file names and values are pairs of (source path, [OSFile]).
     */
    private fun listPreinstalledOapOaa(context: Context): Map<String, Pair<String, OSFile>> {
        val osUnitConfigs = listFilesFromOS(context, OS_SUBDIR_UNIT_V2, OS_DIR_AISUBSYSTEM_V2)

        // 1. filter by name
        var filteredFiles = osUnitConfigs.filterKeys {
            it.endsWith(".apk")
        }

        // 2. filter by signature
        filteredFiles = filteredFiles.filterValues { file ->
            Oap2Utils.isValidApk(context, file)
        }

        // 3. filter by unit types: OAP OAA
        filteredFiles = filteredFiles.filterValues { file ->
            val unitType = Oap2Utils.getUnitTypeFromApk(context, file)
            UnitType.isOap(unitType) || UnitType.isOaa(unitType)
        }

        // 4. filter by versionCode (schema)
        filteredFiles = filteredFiles.filterValues { file ->
            val versionCode = Oap2Utils.getSchemaVersion(context, file).first.toInt()
            // Only APKs with schema version 2 or higher are kept.
            versionCode >= 2
        }

        // 5. construct the map of <name, <source, file>>
        val files = filteredFiles.mapValues { (_, file) ->
            val source = file.parent ?: file.osSource
            source to file
        }
        LogUtil.debug(TAG, "listPreinstalledOapOaa:file size=${files.size}")
        return files
    }

    /**
     * Reads pre-installed unit configurations directly from the file system for OAP 2.0.
     *
     * This method parses JSON configuration files from the filesystem rather than
     * extracting them from APK files.
     *
     * @param context The application context used for file operations.
     * @param onUnitLoaded A callback function that is invoked for each successfully loaded [AssetUnitConfig].
     */
    private fun readPreInstalledUnitConfigV2(
        context: Context,
        onUnitLoaded: (AssetUnitConfig) -> Unit
    ) {
        // Read unit config files directly from file system instead of APK extraction
        val unitConfigFiles = listFilesFromOS(context, "config", OS_DIR_AISUBSYSTEM_V2)

        // Filter unit configs by name
        val filteredUnitConfigs = unitConfigFiles.filterKeys { key ->
            isValidPreinstalledConfigName(key)
        }

        // Process unit configs
        filteredUnitConfigs.forEach { (key, file) ->
            try {
                // Read and parse the JSON configuration file using readLines
                val configContent = file.readLinesBuilder().toString()
                // A null result means the file could not be turned into a config, and it is
                // skipped without a log entry.
                val unitConfig = ConfigParser.createAssetUnitConfigFromJsonStr(configContent)
                if (unitConfig != null) {
                    onUnitLoaded.invoke(unitConfig)
                }
            } catch (e: Exception) {
                // Failures are caught per file, so one broken config does not stop the remaining
                // ones.
                LogUtil.errorSanitizedWithThrowable(
                    TAG, "readPreInstalledUnitConfigV2: " +
                            "Failed to process OAP2 file $key, error: ${e.message}", e
                )
            }
        }
    }

    override fun debugSdcardFiles(
        context: Context,
        osSubSysDir: String,
        nameToFile: MutableMap<String, OSFile>
    ) {
        LogUtil.debugSanitized(TAG, "debugSdcardFiles:get from sdcard:$osSubSysDir")
        val sdcardDir = "/sdcard/$osSubSysDir"
        val sdcardDirFile = File(sdcardDir)
        // Nothing is added when the sdcard directory is absent.
        if (sdcardDirFile.exists() && sdcardDirFile.isDirectory) {
            // Copy content to the app's data directory
            val destDir = context.getDir(DEBUG_BENCHMARK_DIR_NAME, Context.MODE_PRIVATE)
            val destSubDirFile = File(destDir, osSubSysDir)
            if (!destSubDirFile.exists()) {
                destSubDirFile.mkdirs()
            }
            val fileMap = listFilesFromDir(sdcardDirFile)
            fileMap.forEach { (file, srcFile) ->
                try {
                    val file = File(destSubDirFile, file)
                    // The target is removed first because copyTo with overwrite cannot replace a
                    // non-empty directory.
                    FileUtil2.deleteRecursively(file)
                    srcFile.copyTo(file, overwrite = true)
                    LogUtil.debug(
                        TAG,
                        "debugSdcardFiles: moved ${LogUtil.sanitize(srcFile.toString())} to " +
                                LogUtil.sanitize(file.toString())
                    )
                } catch (e: Exception) {
                    LogUtil.errorSanitizedWithThrowable(
                        TAG,
                        "debugSdcardFiles: failed to move file $srcFile, error: ${e.message}",
                        e
                    )
                }
            }
            // Update nameToFile map with files from destination directory
            val lappsPreInstallMap = listFilesFromDir(destSubDirFile)
                .map { (key, file) ->
                    key to OSFile(
                        file = file,
                        source = destDir.absolutePath
                    )
                }.toMap()
            // Copied files replace OS entries with the same name.
            nameToFile.putAll(lappsPreInstallMap)
        }
    }

    override suspend fun loadResConfigs(
        context: Context, onResConfigLoaded: (List<ResConfigWrapper>) -> Unit
    ) {
        Trace.beginSection("loadResConfigs-OS-OAP2")
        val oapFiles: Map<String, Pair<String, OSFile>> = listPreinstalledOapOaa(context)
        val osResConfigList = loadOap2ResConfigs(context, oapFiles, AssetSource.OSOAP2.value)
        LogUtil.debug(TAG, "loadResConfigs, osResConfigList size: ${osResConfigList.size}")
        onResConfigLoaded.invoke(osResConfigList)
        Trace.endSection()
    }

    override suspend fun loadUnitConfigs(context: Context, onUnitLoaded: (AssetUnitConfig) -> Unit) {
        Trace.beginSection("loadUnitConfigs-OS-OAP2")
        val oapFiles: Map<String, Pair<String, OSFile>> = listPreinstalledOapOaa(context)
        val filteredMap = filterOap2Files(context, oapFiles)

        // APK-based units are delivered first, then the plain config files, all through the same
        // callback.
        processOap2UnitConfigs(context, filteredMap, onUnitLoaded)

        // Read unit configs directly from config files, which are not checked by APK signature
        readPreInstalledUnitConfigV2(context, onUnitLoaded)

        Trace.endSection()
    }
}
