/*
 * Measures how much disk space units take up in four categories and returns the results in one
 * UnitStorageTrack. collectStorage runs the four collectors in a fixed order. Each collector fills
 * its own map from unit id to bytes, and each runs in its own try, so a failure keeps the entries
 * already added and the later collectors still run. The per-category and overall totals are summed
 * from those maps afterwards. Download, preinstalled and unit sizes come from directory scans
 * under filesDir and its parent. Disabled sizes come from the unit configs combined with the
 * install manager's last configuration.
 */
package com.oplus.rensalia.dcs.collector

import android.content.Context
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.aiunit.configuration.IUnitConfigManager
import com.oplus.rensalia.third.dcs.data.UnitStorageTrack
import java.io.File
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import rensalia.orange.api.InstallManager

/**
 * 采集 RensaLia 包相关的存储占用，按类型属性拆分：
 * - 下载包空间：Download 目录下已下载的包
 * - 预装包空间：预装侧安装包
 * - 包占用空间：实际已解压到磁盘的包
 * - 禁用包占用空间：已禁用的包
 *
 * 每种空间统计 detail Map【unitId, 大小(byte)】
 */
class UnitStorageCollector(private val context: Context) : KoinComponent {

    private val installRepository: InstallManager by inject()
    private val unitConfigManager: IUnitConfigManager by inject()

    companion object {
        private const val TAG = "UnitStorageCollector"

        /** 需要扫描的 unit 类型目录 */
        private val unitTypes = arrayOf("Detector", "Engine", "OAA", "OAP", "Plugin")

        /** 递归计算目录大小 */
        private fun directorySize(dir: File): Long {
            // A missing path counts as zero, and a plain file returns its own length, so callers
            // can pass either a file or a directory.
            if (!dir.exists()) return 0
            if (dir.isFile) return dir.length()
            // listFiles returns null for an unreadable directory, which counts as 0 here instead
            // of failing.
            return dir.listFiles()?.sumOf { child ->
                if (child.isDirectory) directorySize(child) else child.length()
            } ?: 0L
        }
    }

    fun collectStorage(): UnitStorageTrack {
        val start = System.currentTimeMillis()
        val track = UnitStorageTrack()

        // Catching Throwable also covers Errors, not only Exceptions.
        try {
            collectDownloadStorage(track)
        } catch (e: Throwable) {
            LogUtil.e(TAG, "collectDownloadStorage err: $e")
        }
        try {
            collectPreInstalledStorage(track)
        } catch (e: Throwable) {
            LogUtil.e(TAG, "collectPreInstalledStorage err: $e")
        }
        try {
            collectUnitStorage(track)
        } catch (e: Throwable) {
            LogUtil.e(TAG, "collectUnitStorage err: $e")
        }
        try {
            collectDisabledStorage(track)
        } catch (e: Throwable) {
            LogUtil.e(TAG, "collectDisabledStorage err: $e")
        }

        // 计算总数
        track.downloadCount = track.downloadDetail.values.sum()
        track.preCount = track.preDetail.values.sum()
        track.unitCount = track.unitDetail.values.sum()
        track.disableCount = track.disableDetail.values.sum()
        // A unit that appears in several maps is counted once per map, so its bytes add to
        // totalCount more than once.
        track.totalCount =
            track.downloadCount + track.preCount + track.unitCount + track.disableCount

        LogUtil.i(
            TAG,
            "collect done, cost=${System.currentTimeMillis() - start}ms, total=${track.totalCount}, download=${track.downloadCount}, pre=${track.preCount}, unit=${track.unitCount}, disabled=${track.disableCount}"
        )
        return track
    }

    /**
     * 禁用包空间：所有已禁用 unit
     * 禁用 unit 的子 unit 若未被任何启用 unit 引用，也计入禁用包空间
     */
    private fun collectDisabledStorage(track: UnitStorageTrack) {
        // If the query fails, the list is empty and no disabled storage is recorded.
        val configs = try {
            unitConfigManager.queryAllUnitConfigs { true }
        } catch (_: Throwable) {
            emptyList()
        }
        // Keys are "id-version" from the last configuration, so a unit that is reached both as a
        // disabled unit and as a child is measured only once per call.
        val visited = LinkedHashSet<String>()

        // 收集启用 unit的所有子 unit
        val enabledChildIds = configs.filter { !it.disabled }
            .flatMap { it.children }
            .toSet()

        // The enabledChildIds filter applies only to children; a disabled unit is always measured
        // through its own config, even when an enabled unit lists it as a child.
        configs.filter { it.disabled }
            .forEach { config ->
                accumulateUnitStorage(config.unitId, visited, track)
                // 只统计未被启用 unit 引用的子 unit
                if (config.children.isNotEmpty()) {
                    config.children
                        .filter { it !in enabledChildIds }
                        .forEach { accumulateUnitStorage(it, visited, track) }
                }
            }
    }

    /**
     * 下载包空间：Download 目录下已下载的包
     */
    private fun collectDownloadStorage(track: UnitStorageTrack) {
        val downloadDir = File(context.filesDir, "Download")
        // When there is no Download directory, downloadDetail stays empty.
        if (!downloadDir.exists() || !downloadDir.isDirectory) return
        downloadDir.listFiles()?.forEach { versionDir ->
            if (versionDir.isDirectory) {
                // Only subdirectories whose name parses as a Long count; for example,
                // Download/1234 gives unit 1234.
                val unitId = versionDir.name.toLongOrNull()
                if (unitId != null) {
                    val size = directorySize(versionDir)
                    if (size > 0) {
                        track.downloadDetail[unitId] = size
                    }
                }
            }
        }
    }

    /**
     * 预装包空间：预装侧安装包
     */
    private fun collectPreInstalledStorage(track: UnitStorageTrack) {
        // app_preinstalled sits next to filesDir, inside the app's data directory.
        val parentDir = context.filesDir.parentFile ?: return
        val preInstalledDir = File(parentDir, "app_preinstalled")
        if (!preInstalledDir.exists() || !preInstalledDir.isDirectory) return

        unitTypes
            .map { File(preInstalledDir, it) }
            .filter { it.exists() && it.isDirectory }
            .forEach { typeDir ->
                typeDir.listFiles()?.forEach { file ->
                    // 名称去掉扩展名后按 "-" 拆分，第 3 段为 unitId
                    val unitId = file.name.substringBeforeLast('.').split("-").getOrNull(2)?.toIntOrNull()
                        ?: return@forEach
                    // For the name "a-b-42-x.zip", the extension is stripped to "a-b-42-x" and the
                    // third segment "42" becomes the id; names with fewer than three segments, or
                    // a non-integer third segment, are skipped.
                    val size = if (file.isDirectory) directorySize(file) else file.length()
                    if (size > 0) {
                        // Sizes add up because several files, across different type directories,
                        // can map to the same unit id.
                        track.preDetail[unitId.toLong()] =
                            (track.preDetail[unitId.toLong()] ?: 0) + size
                    }
                }
            }
    }

    /**
     * 包占用空间：遍历 filesDir 下 RensaLia 内部存储目录，计算每个 unit 文件夹大小
     * 文件结构: filesDir/{Type}/{unitId}/
     */
    private fun collectUnitStorage(track: UnitStorageTrack) {
        // Expects the layout filesDir/{Type}/{unitId}; when the same id exists under two types,
        // both sizes are summed.
        unitTypes
            .map { File(context.filesDir, it) }
            .filter { it.exists() && it.isDirectory }
            .forEach { typeDir ->
                typeDir.listFiles()?.forEach { unitDir ->
                    if (unitDir.isDirectory) {
                        val unitId = unitDir.name.toLongOrNull() ?: return@forEach
                        val size = directorySize(unitDir)
                        if (size > 0) {
                            track.unitDetail[unitId] = (track.unitDetail[unitId] ?: 0L) + size
                        }
                    }
                }
            }
    }

    private fun accumulateUnitStorage(
        unitId: Int,
        visited: MutableSet<String>,
        track: UnitStorageTrack
    ) {
        val unitIdStr = unitId.toString()
        // Units that are not installed locally return before visited is touched, so they add
        // nothing.
        if (!installRepository.isLocalInstalled(unitIdStr)) return
        val config = installRepository.getLastConfiguration(unitIdStr) ?: return
        val key = "${config.id}-${config.version}"
        // add returns false for a key already seen, which stops a second count.
        if (!visited.add(key)) return
        // Only the version directory from the last configuration is measured, at
        // filesDir/subInstallDir/id/version.
        val subInstallDir = File(context.filesDir, config.subInstallDir)
        val unitDir = File(subInstallDir, config.id)
        val versionDir = File(unitDir, config.version.toString())
        val size = directorySize(versionDir)
        if (size > 0) {
            // The entry is keyed by the unitId argument, not by config.id.
            track.disableDetail[unitId.toLong()] = (track.disableDetail[unitId.toLong()] ?: 0L) + size
        }
    }
}
