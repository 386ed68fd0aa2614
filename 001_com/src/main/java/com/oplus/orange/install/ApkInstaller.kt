/*
 * Installs a plugin archive by expanding parts of it into a root directory and wrapping the result
 * in an OPlugin. install creates rootDir, extracts native libraries into its lib subfolder,
 * prepares an oat subfolder, then copies the entries under each prefix in config.unzipDirList. The
 * plugin is returned only when both the library step and the prefix step succeed. installCache
 * extracts nothing and only confirms that the archive and an earlier root directory still exist.
 */
package com.oplus.orange.install

import android.app.Application
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.orange.data.ResConfig
import com.oplus.orange.entity.OPlugin
import com.oplus.orange.utils.FileUtil
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.util.zip.ZipInputStream

internal class ApkInstaller(app: Application) : AbsInstaller(app) {

    companion object {
        private const val TAG = "ApkInstaller"
        private const val LIBRARY_PATH = "lib"
        private const val OPTIMIZED_DIR = "oat"
    }

    /**
     * Install the resource
     * @param resPath the path to the resource
     * @param rootDir the directory to store the resource
     * @return the installed resource
     */
    override fun install(resPath: String, rootDir: String, config: ResConfig): OPlugin? {
        val fileTmp = File(resPath)
        if (!fileTmp.exists() || !fileTmp.isFile) {
            return null
        }
        val rootDirTmp = File(rootDir)
        if (!rootDirTmp.exists()) {
            rootDirTmp.mkdirs()
        }
        // 解压SO资源文件
        val libPath = "$rootDir${File.separator}${LIBRARY_PATH}"
        val status = FileUtil.unzipSoFromPlugin(resPath, libPath)
        // 创建oat目录
        val optimizedDir = "$rootDir${File.separator}${OPTIMIZED_DIR}"
        // mkdir creates only the last level, so this relies on rootDir having been created above.
        val optimizedFile = File(optimizedDir)
        if (!optimizedFile.exists()) {
            optimizedFile.mkdir()
        }
        // 解压配置中指定的目录
        val dirStatus = runCatching { unZipDirPrefixes(resPath, rootDir, config.unzipDirList) }.isSuccess

        LogUtil.debugSanitized(TAG, "install $config. lib status = $status")
        // Failure in either step yields null, and files already written under rootDir are left in
        // place.
        return if (status && dirStatus)
            OPlugin(config, rootDir, resPath)
        else {
            null
        }
    }

    /**
     * Install the resource in cache
     * @param resPath the path to the resource
     * @return the installed resource
     */
    override fun installCache(
        resPath: String,
        rootDir: String,
        config: ResConfig
    ): OPlugin? {
        val fileTmp = File(resPath)
        if (!fileTmp.exists() || !fileTmp.isFile) return null
        // No extraction happens here: a missing rootDir yields null, otherwise the existing layout
        // is reused as is.
        return if (!File(rootDir).exists()) null else {
            OPlugin(config, rootDir, resPath)
        }
    }

    /**
     * Reads the archive once; each entry is offered to every prefix, and a match is written under
     * dstFolder with the prefix stripped. Any exception is logged and rethrown, so install's
     * runCatching records it as a false dirStatus.
     */
    private fun unZipDirPrefixes(
        sourcePath: String,
        dstFolder: String,
        needUnzipDir: List<String>
    ) {
        val unzipFileTmp = File(sourcePath)
        if (!unzipFileTmp.exists() || !unzipFileTmp.isFile) {
            LogUtil.error(TAG, "unzipOAP2 error: sourceFile does not exist or is not a file")
        }

        runCatching {
            ZipInputStream(BufferedInputStream(FileInputStream(sourcePath))).use { zis ->
                var entry = zis.nextEntry
                while (entry != null) {
                    needUnzipDir.forEach {
                        unzipMatchedEntryIfNeeded(zis, entry!!, dstFolder, it)
                    }
                    entry = zis.nextEntry
                }
            }
        }.onFailure {
            LogUtil.errorSanitized(TAG, "unzipOAP2 error: ${it.message}")
        }.getOrThrow()
    }
}
