/*
 * Filesystem helpers that delete paths recursively, purge files older than a cutoff and report
 * free external storage. deleteOldFiles hands each expired file to deletePath, while the storage
 * query stands alone and has no shared state.
 */
package app.storage

import android.os.Environment
import android.os.StatFs
import com.oplus.rensalia.base.utils.LogUtil
import java.io.File

object FileUtil2 {

    @JvmStatic
    fun deletePath(path: String): Boolean {
        val file: File = File(path)
        if (!file.exists()) {
            return true
        }
        if (file.isFile) {
            return file.delete()
        }
        if (!file.isDirectory) {
            return true
        }
        // If listing returns null, the children are skipped, and the final delete of a non-empty
        // directory returns false.
        val listFiles: Array<File>? = file.listFiles()
        if (listFiles != null) {
            for (subFile in listFiles) {
                if (subFile.exists()) {
                    // Depth-first: the first child that cannot be removed returns false at once,
                    // leaving later siblings and this directory in place.
                    if (subFile.isFile && !subFile.delete()) {
                        return false
                    }
                    if (subFile.isDirectory && !deletePath(subFile.absolutePath)) {
                        return false
                    }
                }
            }
        }
        return file.delete()
    }


    @JvmStatic
    fun deleteOldFiles(dir: File, expiryTime: Long) {
        // expiryTime is an absolute lastModified cutoff in epoch millis, not an age; directories
        // are walked but never removed, even when emptied.
        val files: Array<File> = dir.listFiles() ?: return

        try {
            for (file in files) {
                if (file.isDirectory) {
                    deleteOldFiles(file, expiryTime)
                } else if (file.isFile && file.lastModified() < expiryTime) {
                    LogUtil.infoSanitized("FileUtil", "clearOldDownloadFiles: deleted old file ${file.absolutePath}")
                    deletePath(file.absolutePath)
                }
            }
        } catch (th: Throwable) {
            LogUtil.e("FileUtil", "deleteOldFilesRecursively error: ${th.message}", th)
        }

    }


    @JvmStatic
    fun getAvailableStorageSize(): Long? {
        var result: Long? = null
        try {
            val externalStorageDir: File = Environment.getExternalStorageDirectory()!!
            val statFs = StatFs(externalStorageDir.path)
            // Free bytes are block size times available blocks, e.g. 4096 × 1000 = 4,096,000; any
            // throwable yields null, logged only when it carries a message.
            result = statFs.blockSizeLong * statFs.availableBlocksLong
        } catch (th: Throwable) {
            val error = th.message
            if (error != null) {
                LogUtil.e("FileUtil", "getAvailStorageSize err. $error")
            }
        }
        return result
    }

}
