/*
 * Reads settings from the meta-data of an APK archive on disk through PackageManager.
 * parseMetaData does the parsing, and every reader except isValidApk calls it afresh on each use,
 * then takes one key (schemaVersion, unzipDirList or unitType), falling back to defaults when the
 * file or key is missing.
 */
package com.oplus.rensalia.configuration.oap2

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.configuration.data.UnitType
import java.io.File

object Oap2Utils {
    private const val TAG = "Oap2Utils"

    /**
     * 获取版本号
     */
    @JvmStatic
    fun getSchemaVersion(context: Context, file: File): Pair<Int, Int> {
        val metaData = parseMetaData(context, file.absolutePath)
        return getSchemaVersionByMeta(metaData)
    }

    @JvmStatic
    fun getSchemaVersionByMeta(meta: Bundle?): Pair<Int, Int> {
        // 解析 schemaVersion 的前两段版本号，缺省为 1.0
        val version = meta?.get("schemaVersion")?.toString() ?: "1"
        val versions = version.split(".")
        val v1 = versions.getOrNull(0)?.toIntOrNull() ?: 1
        val v2 = versions.getOrNull(1)?.toIntOrNull() ?: 0
        return Pair(v1, v2)
    }


    /**
     * 获取解压
     */
    @JvmStatic
    fun getUnZipDirList(context: Context, file: File): List<String> {
        val metaData = parseMetaData(context, file.absolutePath)
        val dirs = metaData?.getString("unzipDirList") ?: ""
        // Every space is removed; a missing key gives "", which splits to [""], so the result is
        // ["assets", ""], while "lib, res" gives ["assets", "lib", "res"].
        val trimDirs = dirs.trim().replace(" ", "")
        val unzipDirList = trimDirs.split(",")
        LogUtil.debugSanitized(TAG, "getUnZipDirList file:${file.absolutePath} :$trimDirs :$unzipDirList meta:${metaData?.containsKey("unzipDirList")}")
        // assets is prepended only when absent, so it is always present and first unless the
        // meta-data lists it elsewhere.
        if (unzipDirList.contains("assets").not()) {
            return mutableListOf("assets").apply {
                addAll(unzipDirList)
            }
        } else {
            return unzipDirList
        }
    }

    @JvmStatic
    fun getUnitTypeFromApk(context: Context, file: File): String {
        // Empty string when the archive cannot be parsed or the key is absent.
        return parseMetaData(context, file.absolutePath)?.getString("unitType") ?: ""
    }

    @JvmStatic
    fun isOapFromFile(context: Context, file: File): Boolean {
        return UnitType.isOap(getUnitTypeFromApk(context, file))
    }

    /**
     * 监测当前apk合法性
     */
    @JvmStatic
    fun isValidApk(context: Context, file: File): Boolean {
        // Flags 0 suffice, since only whether the archive parses matters.
        val packageInfo = context.packageManager.getPackageArchiveInfo(file.absolutePath, 0)
        val result = packageInfo != null
        LogUtil.debugSanitized(TAG, "isValidApk:${file.name}=$result")
        return result
    }

    /**
     * 获取MetaData
     */
    @JvmStatic
    fun parseMetaData(context: Context, apkPath: String): Bundle? {
        if (apkPath.isEmpty()) {
            LogUtil.warn(TAG, "parseMetaData:empty apkPath")
            return null
        }
        val file = File(apkPath)
        // Only existing files whose name ends in .apk are parsed; anything else gives null.
        if (file.exists().not() || file.name.endsWith(".apk").not()) {
            LogUtil.errorSanitized(TAG, "parseMetaData:${file.name} not legal")
            return null
        }
        val pkgInfo = context.packageManager.getPackageArchiveInfo(apkPath, PackageManager.GET_META_DATA)
        if (pkgInfo == null) {
            LogUtil.warn(TAG, "parseMetaData:pkgInfo null")
            return null
        }
        val appInfo = pkgInfo.applicationInfo ?: run {
            LogUtil.warn(TAG, "parseMetaData:appInfo null")
            return null
        }
        // Both source paths point at the archive before metaData is returned, which can itself be
        // null.
        appInfo.apply {
            sourceDir = apkPath
            publicSourceDir = apkPath
        }
        return appInfo.metaData
    }
}
