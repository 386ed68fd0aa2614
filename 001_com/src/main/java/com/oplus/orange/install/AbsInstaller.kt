package com.oplus.orange.install

import android.app.Application
import com.oplus.rensalia.base.utils.FileUtil2
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.orange.data.InstallConfiguration
import com.oplus.rensalia.orange.data.ResConfig
import com.oplus.rensalia.orange.data.ResInstance
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

abstract class AbsInstaller(val app: Application) {
    companion object {
        private const val TAG = "AbsInstaller"
    }

    /**
     * Unzip the resource file specified by [fileNamePrefix], only special files or directories will be extracted.
     */
    @Throws(IOException::class)
    fun unzipMatchedEntryIfNeeded(
        zipInputStream: ZipInputStream,
        entry: ZipEntry,
        dstFolder: String,
        fileNamePrefix: String
    ) {
        if (fileNamePrefix.isEmpty()) {
            LogUtil.warn(TAG, "unzipMatchedEntryIfNeeded prefix empty")
            return
        }
        if (!entry.name.startsWith(fileNamePrefix)) {
            return
        }
        val unzipFile = File(dstFolder, entry.name.removePrefix(fileNamePrefix))
        // Skip entries whose path would leave the destination folder
        val dstCanonical = File(dstFolder).canonicalPath
        val unzipCanonical = unzipFile.canonicalPath
        if (unzipCanonical != dstCanonical && !unzipCanonical.startsWith(dstCanonical + File.separator)) {
            LogUtil.warn(TAG, "unzipMatchedEntryIfNeeded entry outside dstFolder")
            return
        }
        if (entry.isDirectory) {
            unzipFile.mkdir()
        } else {
            unzipFile.parentFile?.let {
                if (!it.exists()) {
                    it.mkdirs()
                }
            }
            val fos = FileOutputStream(unzipFile)
            fos.use {
                zipInputStream.copyTo(it)
            }
        }
    }

    /**
     * Install the resource
     * @param resPath the path to the resource
     * @param rootDir the directory to store the resource
     * @return the installed resource
     */
    abstract fun install(resPath: String, rootDir: String, config: ResConfig): ResInstance?

    /**
     * Install the resource in cache
     * @param resPath the path to the resource
     * @param rootDir the directory to store the cached resource
     * @return the installed resource
     */
    abstract fun installCache(resPath: String, rootDir: String, config: ResConfig): ResInstance?

    /**
     * Uninstall the resource
     * @param installDir the directory to store the resource
     * @return whether the uninstallation is successful
     */
    fun uninstall(installDir: String, config: InstallConfiguration): Boolean {
        config.copiedPath?.let { copiedPath ->
            FileUtil2.makeWritable(copiedPath)
        }
        return FileUtil2.deleteRecursivelyByPath(installDir)
    }
}
