/*
 * Base for asset load strategies that read pre-installed unit files from OS directories. It tags
 * listed files as OSFile with the component directory they came from, checks config file names,
 * links a unit's binary into a unified pre-installed directory, and turns OAP2 packages into res
 * configs or unit configs. listFilesFromOS asks OplusCfgFilePolicy for the directories under
 * topDir/subDir and merges their plain files by name. The OAP2 helpers all take a map from file
 * name to a (subSource, file) pair. loadOap2ResConfigs and processOap2UnitConfigs log and skip a
 * failing file rather than stopping the batch. relocateUnitToUnifiedDir finds the source side
 * through getUnitRoot, which subclasses may override.
 */
package com.oplus.rensalia.configuration.data.assets

import android.content.Context
import android.util.Log
import com.oplus.rensalia.base.utils.FileUtil2
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.LogUtil.sanitize
import com.oplus.rensalia.configuration.data.UnitType
import com.oplus.rensalia.configuration.oap2.Oap2Utils
import com.oplus.rensalia.configuration.oap2.parser.Oap2ResConfigParserFactory
import com.oplus.cust.OplusCfgFilePolicy
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.URI

abstract class BaseOSLoadStrategy : AssetLoadStrategy {
    /**
     * Contains file-related details like source.
     */
    class OSFile : File {
        companion object {
            const val SOURCE_DEFAULT = "unknown"
        }

        constructor(pathname: String) : super(pathname)

        constructor(parent: String, children: String) : super(parent, children)

        constructor(uri: URI) : super(uri)

        /**
         * Only the path of file is reused. osSource records the component directory the file was
         * listed from; listFilesFromOS sets it to the path remainder after osSubSysDir.
         */
        constructor(file: File, source: String) : super(file.path) {
            osSource = source
        }

        /**
         * Stays SOURCE_DEFAULT for the three File-style constructors; only the (File, String)
         * constructor replaces it, in its body after this initializer has run.
         */
        var osSource: String = SOURCE_DEFAULT

        /**
         * Reads the whole file with the platform default charset and appends "\n" after each line.
         * A last line without a newline gains one, "\r\n" endings become "\n", and an empty file
         * gives an empty builder. The reader is closed in finally even when a read throws; the
         * IOException still reaches the caller.
         */
        fun readLinesBuilder(): StringBuilder {
            val sb = StringBuilder()
            val reader = BufferedReader(InputStreamReader(FileInputStream(this)))
            try {
                var line = reader.readLine()
                while (line != null) {
                    sb.append(line).append("\n")
                    line = reader.readLine()
                }
            } finally {
                reader.close()
            }

            return sb
        }
    }

    companion object {
        // Unit files like unit config, res config
        const val OS_SUBDIR_UNIT_CONFIG = "config"
        const val OS_ROOT_SDCARD = "/sdcard"
        private const val TAG = "BaseOSLoadStrategy"

        /**
         * Positions of the hyphen-separated fields in a pre-installed unit name, which has a
         * fourth, version field. The CONFIG_ set below describes the three-field config name
         * checked by isValidPreinstalledConfigName.
         */
        private const val PREINSTALLED_UNIT_NAME_INDEX_TYPE = 0
        private const val PREINSTALLED_UNIT_NAME_INDEX_NAME = 1
        const val PREINSTALLED_UNIT_NAME_INDEX_ID = 2
        const val PREINSTALLED_UNIT_NAME_INDEX_VERSION = 3

        private const val PREINSTALLED_CONFIG_NAME_FIELD_SIZE = 3
        private const val PREINSTALLED_CONFIG_NAME_INDEX_TYPE = 0
        private const val PREINSTALLED_CONFIG_NAME_INDEX_NAME = 1
        const val PREINSTALLED_CONFIG_NAME_INDEX_ID = 2
    }

    /**
     * Puts resConfig.fileName under unifiedPreinstalledDir, linked to the same file name under
     * getUnitRoot(wrapper.subSource), as the debug log states. Whatever is already at the target
     * is removed first. Any IOException in these steps is logged and swallowed, so the caller is
     * not told whether the link exists.
     */
    override suspend fun relocateUnitToUnifiedDir(
        context: Context,
        wrapper: AssetsUnitStore.ResConfigWrapper,
        unifiedPreinstalledDir: File,
    ) {
        val resConfig = wrapper.resConfig
        try {
            val unifiedLocation = File(unifiedPreinstalledDir, resConfig.fileName)
            // Needed when fileName contains sub-directories; the mkdirs result is not checked.
            unifiedLocation.parent?.let { File(it).mkdirs() }
            // A link at the target goes through the no-follow delete, and anything else is deleted
            // recursively.
            if (FileUtil2.isSymbolicLink(unifiedLocation)) {
                FileUtil2.deleteIfExistsNoFollow(unifiedLocation)
            } else {
                FileUtil2.deleteRecursively(unifiedLocation)
            }
            LogUtil.info(TAG, "relocateUnitToUnifiedDir wrapper:$wrapper")
            val rootDir = getUnitRoot(
                wrapper.subSource
            )
            // With the default getUnitRoot, subSource is itself the root: subSource "unit_dir" and
            // fileName "a.apk" give "unit_dir/a.apk".
            val osBinary = File(rootDir, resConfig.fileName)
            // Checks the level first, so the sanitized message is only built when debug output is
            // enabled.
            if (LogUtil.logLevel <= Log.DEBUG) {
                Log.d(
                    "RensaLia-$TAG",
                    LogUtil.sanitize("relocateUnitToUnifiedDir, linking os pre-installed unit " +
                            "$osBinary to $unifiedLocation"),
                )
            }
            FileUtil2.createSymlink(osBinary, unifiedLocation)
        } catch (e: IOException) {
            LogUtil.errorSanitizedWithThrowable(
                TAG,
                "relocateUnitToUnifiedDir, failed for $resConfig from ${wrapper.from}",
                e,
            )
        }
    }

    /**
     * Basic validation on file name, as well as unit type name and id string.
     * @param name the file name of <unitType>-<name>-<id>, optionally followed by an extension.
     * @return if the name is likely a valid os pre-installed unit config file name.
     */
    fun isValidPreinstalledConfigName(name: String): Boolean {
        // Splits only at the first dot, so "<type>-foo-12.tar.gz" gives base "<type>-foo-12". A
        // base must then have exactly three hyphen fields, so a name part that itself contains a
        // hyphen fails. A name starting with "." gives an empty base of one field and fails.
        val baseName = name.split(".", limit = 2).first()
        val fields = baseName.split("-")
        if (fields.size != PREINSTALLED_CONFIG_NAME_FIELD_SIZE) {
            LogUtil.warn(TAG, "isValidPreinstalledConfigName, $name has fields of wrong size, " +
                "expected $PREINSTALLED_CONFIG_NAME_FIELD_SIZE")
            return false
        }
        val typeName = fields[PREINSTALLED_CONFIG_NAME_INDEX_TYPE]
        val type = UnitType.find(typeName)
        if (type == null) {
            LogUtil.warn(TAG, "isValidPreinstalledConfigName, unknown type: $typeName from $name")
            return false
        }
        val idStr = fields[PREINSTALLED_CONFIG_NAME_INDEX_ID]
        LogUtil.d(
            TAG,
            "isValidPreinstalledConfigName" +
                " name:$name baseName:$baseName fields:$fields typeName:$typeName idStr:$idStr",
        )
        // The id must parse as an Int. "12" passes; "1a", an empty id from "<type>-foo-", and
        // "3000000000" (above Int.MAX_VALUE) all return false.
        runCatching { idStr.toInt() }.getOrElse {
            LogUtil.warn(TAG, "isValidPreinstalledConfigName, invalid id: $idStr from $name")
            return false
        }
        return true
    }

    /**
     * Lists all non-directory files in [dir], keyed by file name.
     */
    fun listFilesFromDir(dir: File): Map<String, File> {
        LogUtil.verboseSanitized(TAG, "listFilesFromDir reading dir: $dir")
        // listFiles gives null for a missing path, a non-directory or an I/O error; each case
        // becomes an empty map.
        val fileList = dir.listFiles() ?: return emptyMap()

        // Only direct children are kept, and sub-directories are not descended into.
        return fileList.filter { !it.isDirectory }.associateBy { it.name }
    }

    /**
     * Lists all available files from os dir.
     */
    fun listFilesFromOS(context: Context, subDir: String, topDir: String): Map<String, OSFile> {
        LogUtil.verboseSanitized(TAG, "listFilesFromOS from $topDir listing sub-dir: $subDir")
        val files = mutableMapOf<String, OSFile>()
        // For example, topDir "/product_root" and subDir "config" give "/product_root/config".
        // That string is both the query and the prefix stripped below.
        val osSubSysDir = topDir + File.separator + subDir
        val osRootMyComponentPathList = OplusCfgFilePolicy.getCfgLevelList(
            osSubSysDir,
            -1,
        )
        val osRootMyComponentList = osRootMyComponentPathList.map { File(it) }
        osRootMyComponentList.forEach {
            // Strips the queried path and one leading separator. "/product_root/config/comp" gives
            // source "comp". A returned path that does not start with osSubSysDir keeps its full
            // path as the source.
            val osRootMyComponent = it.path.removePrefix(osSubSysDir).removePrefix(File.separator)
            LogUtil.verbose(
                TAG,
                "listFilesFromOS from osSubSysDir:${LogUtil.sanitize(osSubSysDir)} " +
                    "osRootMyComponent:${LogUtil.sanitize(osRootMyComponent)}",
            )
            val osFile = listFilesFromDir(it)
            val osOSFile = osFile.mapValues { fi ->
                OSFile(fi.value, osRootMyComponent)
            }
            // putAll overwrites by file name. When two component directories hold the same name,
            // the one returned later by getCfgLevelList wins.
            files.putAll(osOSFile)
        }
        LogUtil.d(
            TAG,
            "listFilesFromOS:get file size=${files.size}",
        )
        return files
    }

    // No-op by default; subclasses may override.
    open fun debugSdcardFiles(
        context: Context,
        osSubSysDir: String,
        nameToFile: MutableMap<String, OSFile>,
    ) {
    }

    /**
     * relocateUnitToUnifiedDir uses this to turn a wrapper's subSource into the directory holding
     * its binary. By default the two are the same string.
     */
    open fun getUnitRoot(source: String): String {
        return source // use sub source as unit root by default
    }

    /**
     * Handles each file in turn: parse its metadata, pick a res-config parser from the APK's unit
     * type, parse, then wrap the result with assetSource and that file's subSource. Null metadata,
     * no parser or a null config drops only that file, and any exception is logged before moving
     * to the next. Results keep the iteration order of files.
     */
    fun loadOap2ResConfigs(
        context: Context,
        files: Map<String, Pair<String, File>>,
        assetSource: String,
    ): List<AssetsUnitStore.ResConfigWrapper> {
        val resConfigList = mutableListOf<AssetsUnitStore.ResConfigWrapper>()

        for ((fileName, pair) in files) {
            val (subSource, absoluteFile) = pair

            try {
                // Parse the OAP2 metadata
                val metaData = com.oplus.rensalia.configuration.oap2.Oap2Utils.parseMetaData(context, absoluteFile.absolutePath)
                if (metaData == null) {
                    LogUtil.errorSanitized(TAG, "loadOap2ResConfigs: Failed to parse metadata for $fileName")
                    continue
                }
                metaData.let { bundle ->
                    // Get the unit type from the apk
                    val unitType = Oap2Utils.getUnitTypeFromApk(context, absoluteFile)
                    // Get the parser for the unit type
                    val parser = Oap2ResConfigParserFactory.getOap2ResConfigParser(unitType)
                    if (parser == null) {
                        LogUtil.errorSanitized(TAG, "loadOap2ResConfigs: No parser found for unit type $unitType in $fileName")
                        // Makes the let yield null, so the also below does not add anything for
                        // this file.
                        return@let null
                    }

                    // Parse the OAP2 config
                    val resConfig = parser.parseResConfig(bundle, absoluteFile)
                    if (resConfig == null) {
                        LogUtil.errorSanitized(TAG, "loadOap2ResConfigs: Failed to parse res config for $fileName")
                        return@let null
                    }
                    LogUtil.debugSanitized(TAG, "loadOap2ResConfigs got OAP2 res config=$resConfig")
                    AssetsUnitStore.ResConfigWrapper(resConfig, assetSource, subSource)
                }?.also {
                    resConfigList.add(it)
                }
            } catch (e: Exception) {
                LogUtil.errorSanitizedWithThrowable(TAG, "loadOap2ResConfigs: Failed to process OAP2 file $fileName, error: ${e.message}", e)
            }
        }
        return resConfigList
    }

    // OAP2 unit config loading and processing for all strategies
    fun processOap2UnitConfigs(
        context: Context,
        files: Map<String, Pair<String, File>>,
        onUnitLoaded: (AssetUnitConfig) -> Unit,
    ) {
        // Same per-file steps as loadOap2ResConfigs, but subSource is ignored and each unit config
        // goes straight to onUnitLoaded instead of into a list. The callback runs inside the try,
        // so an exception it throws is logged as a failure of that file.
        for ((fileName, pair) in files) {
            val (_, absoluteFile) = pair
            try {
                // Parse the OAP2 metadata
                val metaData = Oap2Utils.parseMetaData(context, absoluteFile.absolutePath)
                if (metaData == null) {
                    LogUtil.errorSanitized(TAG, "processOap2UnitConfigs: Failed to parse metadata for $fileName")
                    continue
                }
                metaData.let { bundle ->
                    // Get the unit type from the apk
                    val unitType = Oap2Utils.getUnitTypeFromApk(context, absoluteFile)

                    // Get the parser for the unit type
                    val parser = com.oplus.rensalia.configuration.oap2.parser.Oap2UnitConfigParserFactory.getOap2UnitConfigParser(unitType)
                    if (parser == null) {
                        LogUtil.errorSanitized(TAG, "processOap2UnitConfigs: No parser found for unit type $unitType in $fileName")
                        return@let null
                    }

                    // Parse the OAP2 config
                    val unitConfig = parser.parseUnitConfig(bundle)
                    if (unitConfig == null) {
                        LogUtil.errorSanitized(TAG, "processOap2UnitConfigs: Failed to parse unit config for $fileName")
                        return@let null
                    }
                    LogUtil.debugSanitized(TAG, "processOap2UnitConfigs got OAP2 config=$unitConfig")
                    unitConfig
                }?.let {
                    onUnitLoaded(it)
                }
            } catch (e: Exception) {
                LogUtil.errorSanitizedWithThrowable(TAG, "processOap2UnitConfigs: Failed to process OAP2 file $fileName, error: ${e.message}", e)
            }
        }
    }

    /**
     * Keeps only entries whose file (the pair's second element) Oap2Utils.isOapFromFile accepts;
     * keys and subSources pass through unchanged.
     */
    fun filterOap2Files(
        context: Context,
        files: Map<String, Pair<String, File>>,
    ): Map<String, Pair<String, File>> {
        return files.filter { Oap2Utils.isOapFromFile(context, it.value.second) }
    }
}
