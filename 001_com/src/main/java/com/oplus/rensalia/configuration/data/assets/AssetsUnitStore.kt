/*
 * Builds and caches the merged list of asset unit configs and resource configs gathered by the
 * load strategies, and stores both as JSON in the app-private preinstalled directory.
 * loadAssetUnits is the entry point. It returns the in-memory list if one exists, reads the merged
 * unit file when needReload finds the stored stamp current and both files present, or else runs
 * reset, every strategy, the preinstall marking and commit in that order. The stamp is saved to
 * the shared common store only after a successful commit, and it changes with the app version
 * code, the boot-time clock offset and the build fingerprint. An exclusive lock on dir.lock picks
 * one writer; other instances are read-only, never rebuild, and throw when the merged files are
 * missing or unreadable.
 */
package com.oplus.rensalia.configuration.data.assets

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.os.Trace

import com.google.gson.reflect.TypeToken
import com.oplus.rensalia.base.AppStatusOwner
import com.oplus.rensalia.base.thread.AIDispatchers
import com.oplus.rensalia.base.utils.FileUtil2
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.ParseUtil
import com.oplus.rensalia.orange.data.ResConfig
import com.oplus.okvrw.OKVRW
import com.oplus.okvrw.base.KeyValueStore

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.lang.reflect.Type
import java.nio.channels.ClosedChannelException
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.security.MessageDigest

import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking

class AssetsUnitStore(private val context: Context) {
    companion object {
        private const val TAG = "AssetsUnitStore"
        private const val KEY_ASSETS_UNIT_STAMP = "assets_unit_stamp"
        const val UNIT_CONFIG_LIST_NAME = "unit_config_list.json"
        private const val UNIFIED_PREINSTALLED_DIR_LOCK = "dir.lock"
        const val DEFAULT_STAMP = "default_stamp"
        /**
         * Bucket width for the boot-time offset. Offsets 1,000,050 and 1,000,099 both give bucket
         * 10000, so the same boot yields the same stamp despite small jitter, while 1,000,099 and
         * 1,000,100 fall into 10000 and 10001.
         */
        private const val TIME_DELTA_TOLERANCE_MS: Int = 100
        private const val SYSTEM_SALT_MASK: Long = 0xffffffffL

        /**
         * TypeToken keeps the generic List<AssetUnitConfig> type, which erasure would otherwise
         * drop, for parseJsonFromFile.
         */
        private val UnitConfigListType: Type = object : TypeToken<List<AssetUnitConfig>>() {}.type
        private val strategyFactory = AssetLoadStrategyFactory

        /**
         * Opened lazily and shared by every instance in the process; it holds the stamp of the
         * last successful commit.
         */
        private val commonRW: KeyValueStore by lazy {
            OKVRW.getRW("common")
        }
    }

    /**
     * Thrown only by loadAssetUnits in read-only mode, because a reader cannot rebuild the merged
     * files itself.
     */
    class BrokenPreinstalledException(message: String) : RuntimeException(message)

    /**
     * Pairs a resource config with its origin, encoded as "top-sub" so one string can be stored
     * and later split again.
     */
    class ResConfigWrapper(
        val resConfig: ResConfig,
        val from: String,
    ) {
        companion object {
            private const val SOURCE_DELIMITER = "-"
        }

        constructor(resConfig: ResConfig, topSource: String, subSource: String) : this(
            resConfig,
            "$topSource$SOURCE_DELIMITER$subSource"
        )

        /**
         * Text before the first delimiter, e.g. "APK" for "APK-foo-bar"; this picks the strategy
         * in unifyPreInstalledUnitsLoc.
         */
        val topSource: String
            get() = this.from.split(SOURCE_DELIMITER).get(0)

        /**
         * Everything after the first delimiter, e.g. "foo-bar" for "APK-foo-bar"; from must
         * contain the delimiter, or get(1) throws.
         */
        val subSource: String
            get() = this.from.split(SOURCE_DELIMITER, limit = 2).get(1)

        override fun toString(): String {
            return "ResConfigWrapper(from='$from'，resConfig=$resConfig)"
        }
    }

    /**
     * The lock file sits inside the directory that reset wipes, so reset skips it by comparing
     * paths.
     */
    private val lockFile: File
    private val readOnly: Boolean
    /**
     * Kept open for the object's lifetime, since a lock from tryLock lasts only while its channel
     * is open; null when the file could not be opened.
     */
    private val lockChannel: FileChannel?
    val stamp: String = "${AppStatusOwner.getVersionCode()}:${getSystemSalt()}"

    // In-memory merged list for startup
    private val assetUnitList = ArrayList<AssetUnitConfig>()
    /**
     * Latest config per resource id. A replaced id moves to the end. commit clears this list after
     * writing Orange.json.
     */
    private val orangeResList = mutableListOf<ResConfigWrapper>()
    /**
     * Every config reported by any source, duplicates included, in arrival order; cleared only by
     * reset.
     */
    private val repeatableOrangeRes: MutableList<ResConfigWrapper> = mutableListOf()
    /**
     * Holds the merged JSON files, the lock file and the units relocated by the strategies.
     */
    private val unifiedPreinstalledDir: File = context.getDir("preinstalled", Context.MODE_PRIVATE)

    private val unitConfigList = File(unifiedPreinstalledDir, UNIT_CONFIG_LIST_NAME)
    private val orangeResConfigList = File(unifiedPreinstalledDir, "Orange.json")
    private val orangeResConfigListPath = orangeResConfigList.path

    val repeatableOrangeResList: List<ResConfigWrapper>
        get() = repeatableOrangeRes

    init {
        lockFile = File(unifiedPreinstalledDir, UNIFIED_PREINSTALLED_DIR_LOCK)
        lockChannel = runCatching {
            RandomAccessFile(lockFile, "rw").channel
        }.onFailure {
            LogUtil.warnWithThrowable(TAG,"failed to open the lock channel:", it)
        }.getOrNull()
        readOnly = applyWriteAccess()
    }

    /**
     * Returns the readOnly value, so true means no lock was taken. tryLock gives null when another
     * process holds the lock, and an overlap error when this JVM already holds it, e.g. through a
     * second instance. Either case, an IO failure or a null channel makes this instance a reader.
     */
    private fun applyWriteAccess(): Boolean {
        val fl: FileLock? = try {
            lockChannel?.tryLock()
        } catch (e: OverlappingFileLockException) {
            LogUtil.warnWithThrowable(TAG,"failed to acquire the lock Overlapping:", e)
            null
        } catch (e: ClosedChannelException) {
            LogUtil.warnWithThrowable(TAG,"failed to acquire the lock ClosedChannel:", e)
            null
        } catch (e: IOException) {
            LogUtil.warnWithThrowable(TAG,"failed to acquire the lock IO:", e)
            null
        }
        return if (fl == null) {
            LogUtil.d(TAG,"already a writer out there, set read-only")
            true
        } else {
            LogUtil.d(TAG,"I am the writer until I die")
            false
        }
    }

    private fun checkMergedFiles(): Boolean {
        return (unitConfigList.exists() && orangeResConfigList.exists())
    }

    /**
     * Marks a unit when a resource config with the unit id as its id has an equal version. On
     * duplicate ids associateBy keeps the last one. Any throwable stops the loop, leaving later
     * units unmarked.
     */
    private fun updatePreinstallWithUnitFiled() {
        // check  preinstallWithUnit  field
        try {
            val tmpOrangeResMap =
                orangeResList.associateBy({ it.resConfig.id }, { it.resConfig.version.toLong() })
            assetUnitList.forEach { unit ->
                if (tmpOrangeResMap[unit.unitId.toString()] == unit.unitVersion){
                    unit.preinstallWithUnit = true
                }
            }
        } catch (e: Throwable) {
            LogUtil.error(TAG,"updatePreinstallWithUnitFiled:$e")
        }
    }

    /**
     * Called last in the slow path, after the strategies and the marking.
     */
    private suspend fun commit() {
        Trace.beginSection("commit")

        ParseUtil.writeJsonToFile(orangeResConfigListPath, ArrayList(orangeResList.map { it.resConfig }))
        // The deduplicated list is not needed after this, and unifyPreInstalledUnitsLoc has
        // already used it.
        orangeResList.clear()

        val success = ParseUtil.writeJsonToFile(unitConfigList.path, assetUnitList)
        // The stamp is written last. If the process dies earlier, reset has already deleted the
        // old files, so needReload still asks for a rebuild.
        if (checkMergedFiles() && success) {
            commonRW.putString(KEY_ASSETS_UNIT_STAMP, stamp)
            LogUtil.debug(TAG,"commit, updated sp with stamp $stamp")
        }

        Trace.endSection()
    }

    /**
     * currentTimeMillis minus elapsedRealtime estimates the wall-clock time at boot. A reboot, a
     * clock change or a new fingerprint alters the digest, and with it the stamp.
     */
    private fun getSystemSalt(): String {
        // time delta
        var raw =
            ((System.currentTimeMillis() - SystemClock.elapsedRealtime()).floorDiv(TIME_DELTA_TOLERANCE_MS).toString())
        // build fingerprint
        raw += ", ${Build.FINGERPRINT}"
        LogUtil.d(TAG,"getSystemSalt, raw: $raw")
        val sb = StringBuilder()
        for (b in MessageDigest.getInstance("MD5").digest(raw.toByteArray())) {
            sb.append(String.format("%02x", b))
        }
        return sb.toString()
    }

    private fun loadAssetUnitFromMerged(): Boolean {
        Trace.beginSection("loadAssetUnitsFromMerged")
        // as? checks only that the result is a List; element types are not verified here.
        val loaded = (ParseUtil.parseJsonFromFile(unitConfigList, UnitConfigListType) as? List<AssetUnitConfig>)
            ?.let { preinstalledList ->
                for (unit in preinstalledList) {
                    addAssetUnit(unit)
                }
            }
        Trace.endSection()
        // Only a failed parse returns false; an empty file list still counts as loaded.
        return loaded != null
    }

    /**
     * Strategies run one after another in allStrategies order, so a later strategy's unit replaces
     * an earlier one with the same id. A failing strategy is logged and skipped, but units it
     * added before failing remain.
     */
    private suspend fun loadAssetUnitsWithStrategies() {
        Trace.beginSection("loadAssetUnitsWithStrategies")

        val strategies = strategyFactory.allStrategies

        LogUtil.d(TAG,"开始执行加载策略，共${strategies.size}个策略")

        coroutineScope {
            strategies.forEach { strategy ->
                Trace.beginSection("Strategy-${strategy.name}")
                LogUtil.d(TAG,"执行策略: ${strategy.name}")
                try {
                    strategy.loadUnitConfigs(context) { unit ->
                        addAssetUnit(unit).takeIf { it.isNotEmpty() }?.run {
                            LogUtil.debug(TAG,"${strategy.name} 替换了配置: $this")
                        }
                    }

                    // Wrappers are passed one at a time so each keeps its own from string.
                    strategy.loadResConfigs(context) { _resConfigs ->
                        _resConfigs.forEach { configWrapper ->
                            updateOrangeResList(listOf(configWrapper.resConfig), configWrapper.from)
                        }
                    }

                    LogUtil.d(TAG,"策略 ${strategy.name} 执行完成")
                } catch (e: Exception) {
                    LogUtil.errorWithThrowable(TAG,"策略 ${strategy.name} 执行失败", e)
                } finally {
                    Trace.endSection()
                }

            }
        }
        // 处理不同来源的preinstalled unit信息，进行按目录统一
        unifyPreInstalledUnitsLoc()

        Trace.endSection()
    }

    /**
     * 处理不同来源的preinstalled unit信息，进行按目录统一
     *
     * 将来自不同来源的preinstalled unit文件（Assets、OS、OSOAP2、DataOAP2）
     * 统一输出到一个目录
     */
    private suspend fun unifyPreInstalledUnitsLoc() {
        Trace.beginSection("unifyPreInstalledUnitsLoc")
        LogUtil.d(TAG,"unifyPreInstalledUnitsLoc orangeResList.size=${orangeResList.size}")
        coroutineScope {
            // Only the winning config per id is relocated. Sources mapping to UNKNOWN, or to a
            // strategy name not in the factory, are skipped.
            orangeResList.forEach { configWrapper ->
                val resConfig = configWrapper.resConfig
                val source = configWrapper.topSource
                LogUtil.d(TAG,"unifyPreInstalledUnitsLoc wrapper=$configWrapper")
                Trace.beginSection("unify-${resConfig.id}")
                // 按来源查找对应的 strategy
                val targetStrategy = when (AssetSource.fromValue(source)) {
                    AssetSource.APK -> strategyFactory.allStrategies.firstOrNull { it.name == "APK Assets" }
                    AssetSource.OS -> strategyFactory.allStrategies.firstOrNull { it.name == "OS Legacy" }
                    AssetSource.OSOAP2 -> strategyFactory.allStrategies.firstOrNull { it.name == "OS OAP 2.0" }
                    AssetSource.DATA -> strategyFactory.allStrategies.firstOrNull { it.name == "Data OAP2" }
                    AssetSource.UNKNOWN -> null
                }

                // 统一调用 Strategy 的重定位方法
                targetStrategy?.relocateUnitToUnifiedDir(context, configWrapper, unifiedPreinstalledDir)
                Trace.endSection()
            }
        }
        LogUtil.d(TAG,"unifyPreInstalledUnitsLoc 完成")
        Trace.endSection()
    }

    /**
     * Replaces the units with the same id by [unit] and returns the replaced ones.
     */
    private fun addAssetUnit(unit: AssetUnitConfig): List<AssetUnitConfig> {
        // Example: with [A(id 1), B(id 2)], adding C(id 1) returns [A] and leaves [B, C]; the new
        // unit always goes to the end.
        return assetUnitList.filter {
            it.unitId == unit.unitId
        }.also {
            assetUnitList.removeAll {
                it.unitId == unit.unitId
            }
            assetUnitList.add(unit)
        }
    }

    internal fun updateOrangeResList(newConfigs: List<ResConfig>, source: String) {
        LogUtil.debug(TAG,"updateOrangeResList: ${newConfigs.size} vs  ${orangeResList.size}")
        // Example: with orange list [X(id a), Y(id b)], a new Z(id a) yields [Y, Z].
        // return@forEach moves on to the next new config, not out of the method.
        newConfigs.forEach { newConfig ->
            repeatableOrangeRes.add(ResConfigWrapper(newConfig, source))
            val iterator = orangeResList.iterator()
            while (iterator.hasNext()) {
                if (iterator.next().resConfig.id == newConfig.id) {
                    iterator.remove()
                    orangeResList.add(ResConfigWrapper(newConfig, source))
                    return@forEach
                }
            }
            orangeResList.add(ResConfigWrapper(newConfig, source))
        }
    }

    /**
     * Load asset units from configurations.
     *
     * Returns the in-memory list if it is already loaded, loads it from the merged JSON file
     * when the stamp is still valid, otherwise reloads with all strategies and writes the merged files.
     *
     * @return the list of asset units loaded from configurations.
     */
    @Synchronized
    fun loadAssetUnits(): List<AssetUnitConfig> {
        Trace.beginSection("AssetsUnitStore#loadAssetUnits")
        // Returns the internal list itself. If the merged file held an empty list, every call
        // repeats the fast path.
        if (assetUnitList.isNotEmpty()) {
            LogUtil.d(
                TAG,
                "loadAssetUnits skipped, return the loaded list, size:${assetUnitList.size}, ${
                    assetUnitList.joinToString { it.unitName }
                }}"
            )
            Trace.endSection()
            return assetUnitList  // Loaded before and no need to reload
        }

        // Case A: no need to reload, load asset units from merged directory.
        if (!needReload()) {
            LogUtil.i(TAG,"loadAssetUnits fast path")
            // needReload is always false for a reader, so this is the only check that the writer
            // prepared the files.
            if (readOnly && !checkMergedFiles())
                throw BrokenPreinstalledException("merged files haven't been prepared before a read-only load")
            val now = System.currentTimeMillis()
            val result = loadAssetUnitFromMerged()
            val delta = System.currentTimeMillis() - now
            LogUtil.d(TAG,"loadAssetUnits fast path ends. cost $delta ms")

            // For the writer, a parse failure falls through to the slow path. An empty but
            // readable file still counts as success.
            if (result) {
                Trace.endSection()
                return assetUnitList
            }
            // A writer instead falls through to the slow path and rebuilds.
            if (readOnly) {
                Trace.endSection()
                throw BrokenPreinstalledException("merged files failed to parse in a read-only load")
            }
            // Fast load failed, continue to slow load.
            LogUtil.warn(TAG,"loadAssetUnits fast path failed so use the slow path to reload")
        }
        // Case B: need to reload, load asset units from assets.
        LogUtil.i(TAG,"loadAssetUnits slow path")
        val now = System.currentTimeMillis()

        // Deletes the old merged files and clears memory before the strategies start adding.
        reset()

        val loaderContext: ExecutorCoroutineDispatcher = AIDispatchers.ConfigLoad
        // Blocks the calling thread, while holding this object's monitor, until loading, marking
        // and commit finish.
        runBlocking(loaderContext) {
            loadAssetUnitsWithStrategies()
            // update unit info
            updatePreinstallWithUnitFiled()
            // write the merged files
            commit()
        }
        val delta = System.currentTimeMillis() - now
        LogUtil.d(TAG,"loadAssetUnits slow path ends. cost $delta ms")
        Trace.endSection()
        return assetUnitList
    }

    private fun reset() {
        Trace.beginSection("reset")
        LogUtil.d(TAG,"reset")
        // Deletes everything except the lock file; list() returns null when the directory cannot
        // be read, and then nothing is deleted.
        unifiedPreinstalledDir.list()?.let { fileList ->
            for (name in fileList) {
                if (File(unifiedPreinstalledDir, name) != lockFile) {
                    val file = File(unifiedPreinstalledDir, name)
                    // Symbolic links are removed without being followed, so their targets outside
                    // the directory remain.
                    if (FileUtil2.isSymbolicLink(file)) {
                        FileUtil2.deleteIfExistsNoFollow(file)
                    } else {
                        FileUtil2.deleteRecursively(file)
                    }
                }
            }
        }
        assetUnitList.clear()
        orangeResList.clear()
        repeatableOrangeRes.clear()
        Trace.endSection()
    }

    /**
     * 判断是否需要重新加载单元和资源配置列表
     */
    fun needReload(): Boolean {
        val mergedStamp = commonRW.getString(KEY_ASSETS_UNIT_STAMP, DEFAULT_STAMP)
        LogUtil.d(TAG,"needReload, mergedStamp = $mergedStamp, stamp = $stamp, checkMergedFiles = ${checkMergedFiles()}")
        if (readOnly) {
            LogUtil.d(TAG,"needReload, in read-only mode, should never reload")
            return false
        }
        // A writer rebuilds when no stamp was saved, the saved stamp differs from this one, or
        // either merged file is missing.
        return mergedStamp == DEFAULT_STAMP || mergedStamp != stamp || !checkMergedFiles()
    }

    /**
     * Makes the next writer load that starts with an empty list take the slow path; a list already
     * in memory is still returned as is.
     */
    fun resetMergedStamp() {
        LogUtil.i(TAG,"resetMergedStamp")
        commonRW.putString(KEY_ASSETS_UNIT_STAMP, DEFAULT_STAMP)
    }
}
