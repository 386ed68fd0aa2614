/*
 * Installs an OAP2 package, which must parse as a signed package; only selected folders are
 * extracted into rootDir, and that directory becomes the OFile's service. install checks
 * existence, then signature, then extraction, and returns null at the first failing step before
 * any OFile is built. installCache skips all three and only requires rootDir to exist, reusing
 * what an earlier install left there.
 */
package com.oplus.orange.install

import android.app.Application
import android.content.pm.PackageManager
import android.os.Build
import androidx.annotation.RequiresApi
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.orange.data.ResConfig
import com.oplus.orange.entity.OFile
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.util.zip.ZipInputStream

internal class OAP2Installer(app: Application) : AbsInstaller(app) {
    companion object {
        private const val TAG = "OAP2Installer"

        /**
         * No prefix here begins another, so an entry matches at most one of them. The prefix is
         * removed without its trailing separator, so lib/arm64-v8a/libx.so becomes /libx.so and
         * lands as dstFolder/libx.so. Contents of assets and res/raw end up in that same folder.
         */
        private val OAP2_UNZIP_DIR_PREFIXES = run {
            val soArm64v8a = "lib${File.separator}arm64-v8a"
            val rawDir = "res${File.separator}raw"
            setOf(
                "assets",
                soArm64v8a,
                rawDir
            )
        }
    }

    /**
     * GET_SIGNING_CERTIFICATES and signingInfo exist only from API 28.
     */
    @RequiresApi(Build.VERSION_CODES.P)
    private fun isSigned(oap2Path: String): Boolean {
        return try {
            val packageInfo =
                app.packageManager.getPackageArchiveInfo(oap2Path, PackageManager.GET_SIGNING_CERTIFICATES)
            // Any non-null signingInfo counts as signed; a null package info, returned when the
            // archive cannot be parsed, gives false.
            packageInfo?.signingInfo?.let { true } ?: false
        } catch (t: Throwable) {
            LogUtil.errorSanitized(TAG, "isSigned error: ${t.message}")
            false
        }
    }

    private fun unzipOAP2(sourcePath: String, dstFolder: String) : Boolean {
        val unzipFileTmp = File(sourcePath)
        if (!unzipFileTmp.exists() || !unzipFileTmp.isFile) {
            LogUtil.error(TAG, "unzipOAP2 error: sourceFile does not exist or is not a file")
            return false
        }

        // The error is not rethrown here; the Result's success flag becomes the return value.
        val rst = runCatching {
            ZipInputStream(BufferedInputStream(FileInputStream(sourcePath))).use { zis ->
                var entry = zis.nextEntry
                while (entry != null) {
                    OAP2_UNZIP_DIR_PREFIXES.forEach {
                        unzipMatchedEntryIfNeeded(zis, entry!!, dstFolder, it)
                    }
                    entry = zis.nextEntry
                }
            }
        }.onFailure {
            LogUtil.errorSanitized(TAG, "unzipOAP2 error: ${it.message}")
        }

        return rst.isSuccess
    }

    /**
     * Install the resource
     * @param resPath the path to the resource
     * @param rootDir the directory to store the resource
     * @return the installed resource
     */
    @RequiresApi(Build.VERSION_CODES.P)
    override fun install(resPath: String, rootDir: String, config: ResConfig): OFile? {
        val fileTmp = File(resPath)
        if (!fileTmp.exists() || !fileTmp.isFile) {
            LogUtil.errorSanitized(TAG, "install failed: resource file does not exist or is not a file: $resPath")
            return null
        }

        val isSigned = isSigned(resPath)
        if (!isSigned) {
            LogUtil.errorSanitized(TAG, "install failed: unsigned OAP2 file: $resPath")
            return null
        }

        if (!unzipOAP2(resPath, rootDir)) {
            LogUtil.errorSanitized(TAG, "install failed: unzipped error for: $resPath")
            return null
        }

        val oFile = OFile(config, rootDir, resPath)
        oFile.setService(File(rootDir))
        return oFile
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
    ): OFile? {
        val dir = File(rootDir)
        if (!dir.exists())
            return null

        val res = OFile(config, rootDir, resPath)
        res.setService(dir)
        return res
    }
}
