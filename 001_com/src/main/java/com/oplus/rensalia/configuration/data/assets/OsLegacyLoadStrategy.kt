package com.oplus.rensalia.configuration.data.assets

import android.content.Context
import android.os.Trace
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.ParseUtil
import com.oplus.rensalia.configuration.data.assets.AssetsUnitStore.ResConfigWrapper
import com.oplus.rensalia.configuration.data.base.ConfigParser
import com.oplus.rensalia.orange.data.ResConfig
import java.io.File
import kotlin.io.nameWithoutExtension

/**
 * Load strategy for legacy OS-preinstalled assets.
 *
 * This class loads the assets that are pre-installed in the OS partition under `etc/aisubsystem`.
 * It handles both resource configurations and their corresponding unit configurations.
 */
internal class OsLegacyLoadStrategy : BaseOSLoadStrategy() {
    override val name = "OS Legacy"

    companion object {
        private const val TAG = "OsLegacyLoadStrategy"

        /** The relative path to the legacy AI unit directory within the OS partition. */
        private const val OS_DIR_AISUBSYSTEM = "etc/aisubsystem"

        /** The subdirectory within [OS_DIR_AISUBSYSTEM] that contains the resource configuration files. */
        private const val OS_SUBDIR_ORANGE_RES_CONFIG = "orange_config"
    }

    /**
     * Extracts the unit ID from a legacy unit configuration file name.
     *
     * @param name The name of the configuration file.
     * @return The integer unit ID, or null if the name is not a valid preinstalled config name.
     */
    private fun getUnitIdFromConfigName(name: String): Int? {
        // The name is checked first because the parsing below throws on a name whose third
        // dash-separated field is missing or not numeric.
        if (!isValidPreinstalledConfigName(name)) {
            return null
        }
        // Takes the text before the first dot and reads its third dash field as the id, e.g.
        // "a-b-12-3.json" -> "a-b-12-3" -> ["a","b","12","3"] -> 12.
        return name.split(".", limit = 2)
            .first()
            .split("-")[2]
            .toInt()
    }

    /**
     * Finds the matching unit file for a given resource configuration in the legacy format.
     *
     * The unit file must exist, contain the core fields of the configuration name, and carry
     * the same id and version as the resource configuration.
     *
     * @param config The [ResConfig] parsed from a resource configuration file.
     * @param source The OS source root the configuration was read from.
     * @param configName The file name of the resource configuration.
     * @return The [File] of the matching unit, or null if not found.
     */
    private fun matchUnitByResConfig(config: ResConfig, source: String, configName: String): File? {
        // The unit is expected in the legacy root of the same source the res config came from,
        // e.g. "<source>/etc/aisubsystem/<fileName>".
        val expectUnitFile = File(getUnitRoot(source), config.fileName)
        if (!expectUnitFile.exists()) {
            LogUtil.errorSanitized(
                TAG,
                "matchUnitByResConfig, unit $expectUnitFile required by the res config $configName not exist"
            )
            return null
        }

        // The core fields are everything before the first dot of the config name, e.g.
        // "a-b-12-3.json" gives "a-b-12-3". The unit name only has to contain them, not equal
        // them.
        val name = configName.split(".", limit = 2).first()
        if (!expectUnitFile.name.contains(name)) {
            LogUtil.errorSanitized(
                TAG,
                "matchUnitByResConfig, invalid unit filename $expectUnitFile, doesn't match " +
                        "the core fields $name from the res config $configName"
            )
            return null
        }

        // Splits at "-" after the last extension is removed. Field 2 is the id and field 3 is the
        // version, e.g. "a-b-12-3.bin" -> id "12", version 3.
        val unitInfoList = expectUnitFile.nameWithoutExtension.split("-")
        val unitIdFromResConfig = config.id
        // getOrNull gives null for a name with fewer than three fields instead of throwing, so
        // such a name is rejected by the comparison below.
        val unitIdFromFileName = unitInfoList.getOrNull(2)
        if (unitIdFromResConfig != unitIdFromFileName) {
            LogUtil.errorSanitized(
                TAG,
                "matchUnitByResConfig, invalid unit filename $expectUnitFile, the id $unitIdFromResConfig " +
                        "from res config $configName doesn't match the id $unitIdFromFileName " +
                        "from the unit filename $expectUnitFile"
            )
            return null
        }

        val versionFromResConfig = config.version
        // A missing or non-numeric version field becomes null, so it is rejected as a mismatch
        // instead of aborting the whole load.
        val versionFromFileName = try {
            unitInfoList.getOrNull(3)?.toInt()
        } catch (e: Throwable) {
            null
        }
        if (versionFromResConfig != versionFromFileName) {
            LogUtil.errorSanitized(
                TAG,
                "matchUnitByResConfig, invalid unit filename $expectUnitFile, " +
                    "the version $versionFromResConfig from res config $configName doesn't " +
                    "match the version $versionFromFileName from the unit filename $expectUnitFile"
            )
            return null
        }
        return expectUnitFile
    }

    /**
     * Reads the files of the given OS directory into a map of <name, <source, content>>.
     * Files that fail to be read are skipped.
     */
    private fun readFilesFromOS(
        context: Context,
        subDir: String,
        topDir: String
    ): Map<String, Pair<String, String>> {
        LogUtil.verboseSanitized(TAG, "readFilesFromOS reading for sub-dir: $subDir")
        // A file that fails to read is logged and dropped, so one bad file does not stop the
        // others.
        return listFilesFromOS(context, subDir, topDir).mapNotNull { (key, file) ->
            LogUtil.verboseSanitized(TAG, "readFilesFromOS reading file: $file")
            runCatching {
                key to (file.osSource to file.readLinesBuilder().toString())
            }.onFailure {
                LogUtil.errorSanitized(TAG, "readFilesFromOS err. ${it.message}")
            }.getOrNull()
        }.toMap()
    }

    /**
     * Debug-only. Lists files from a dev sdcard dir so they can be loaded as [OSFile].
     */
    override fun debugSdcardFiles(
        context: Context,
        osSubSysDir: String,
        nameToFile: MutableMap<String, OSFile>
    ) {
        LogUtil.debug(TAG, "debugSdcardFiles:get from sdcard")
        // In debug mode, we want to load files from the sdcard
        val localNameToFileInfo = listFilesFromDir(File("/sdcard/$osSubSysDir"))
            .map { (key, file) ->
                key to OSFile(file = file, source = "/sdcard")
            }.toMap()
        // putAll replaces entries already listed under the same name, so sdcard files take
        // precedence.
        nameToFile.putAll(localNameToFileInfo)
    }

    /**
     * Overridden to define the specific root directory for legacy OS units.
     */
    override fun getUnitRoot(source: String): String {
        // For example, source "/odm" gives "/odm/etc/aisubsystem".
        return source + File.separator + OS_DIR_AISUBSYSTEM
    }

    override suspend fun loadResConfigs(context: Context, onResConfigLoaded: (List<ResConfigWrapper>) -> Unit) {
        Trace.beginSection("loadResConfigs-OS-Legacy")
        // 1. read res config files
        val resConfigsMap = readFilesFromOS(context, OS_SUBDIR_ORANGE_RES_CONFIG, OS_DIR_AISUBSYSTEM)
        val osResConfigList = resConfigsMap.mapNotNull { (configName, pair) ->
            val source = pair.first
            val configContent = pair.second
            // JSON that does not parse yields null and the config is dropped without a log entry.
            ParseUtil.parseJsonFromString<ResConfig>(configContent, ResConfig::class.java)?.let {
                // 2. get unit file path
                val unitFile = matchUnitByResConfig(it, source, configName)
                if (unitFile == null) {
                    LogUtil.warnSanitized(TAG, "loadResConfigs, no matching unit file for res config: $configName")
                    // A res config without a matching unit is left out of the list entirely.
                    return@mapNotNull null
                }
                // 3. create res config wrapper
                ResConfigWrapper(it, AssetSource.OS.value, source)
            }
        }
        LogUtil.debug(TAG, "loadResConfigs, osResConfigList size: ${osResConfigList.size}")
        // Called once with the whole list, which may be empty.
        onResConfigLoaded(osResConfigList)
        Trace.endSection()
    }

    override suspend fun loadUnitConfigs(context: Context, onUnitLoaded: (AssetUnitConfig) -> Unit) {
        Trace.beginSection("loadUnitConfigs-OS-Legacy")
        // 1. read unit config files
        val osUnitConfigs = readFilesFromOS(context, "config", OS_DIR_AISUBSYSTEM)

        // 2. create unit config instances
        osUnitConfigs.mapNotNull { (configName, pair) ->
            val configContent = pair.second
            val unitConfig = ConfigParser.createAssetUnitConfigFromJsonStr(configContent)
            if (unitConfig != null) {
                // Check if the unitId from configName matches the one in unitConfig
                val unitIdFromFileName = getUnitIdFromConfigName(configName)
                // A mismatch, including a null id from an invalid name, is only logged. The config
                // is still delivered.
                if (unitIdFromFileName != unitConfig.unitId) {
                    LogUtil.warn(
                        TAG,
                        "loadUnitConfigs, unitId mismatch: ${unitIdFromFileName} vs ${unitConfig.unitId}"
                    )
                }
                LogUtil.debug(TAG, "loadUnitConfigs got config=$unitConfig")
                onUnitLoaded(unitConfig)
            }
        }
        Trace.endSection()
    }
}
