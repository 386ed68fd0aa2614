package com.oplus.aiunit.base.utils

import android.content.Context
import com.oplus.rensalia.base.utils.LogUtil
import java.io.File

/**
 * Opens the unit install directories for reading by the processes that load the units: every
 * directory on the way gets read and search (execute) permission, every file read permission.
 */
object DirectoryPermissionHelper {
    private const val TAG = "DirectoryPermissionHelper"

    /**
     * Makes a directory (or file) readable and, for directories, searchable by others.
     *
     * @return false if the path is missing or a permission could not be set
     */
    @JvmStatic
    fun setReadableExecutable(file: File): Boolean {
        if (!file.exists()) {
            LogUtil.warnSanitized(TAG, "setReadableExecutable: not exists ${file.absolutePath}")
            return false
        }
        val readable = file.setReadable(true, false)
        val executable = if (file.isDirectory) file.setExecutable(true, false) else true
        if (!readable || !executable) {
            LogUtil.warnSanitized(TAG, "setReadableExecutable: failed for ${file.absolutePath}")
        }
        return readable && executable
    }

    /**
     * Opens files/<typeDir>/<unitId> and everything below it, plus the two parent directories.
     *
     * @param typeDir the install directory of the unit type, e.g. "Plugin" or "OAP"
     */
    @JvmStatic
    fun setUnitDirPermissions(context: Context, typeDir: String, unitId: String) {
        val typeFile = File(context.filesDir, typeDir)
        val unitDir = File(typeFile, unitId)
        if (!unitDir.exists()) {
            LogUtil.warnSanitized(TAG, "setUnitDirPermissions: not exists ${unitDir.absolutePath}")
            return
        }
        setReadableExecutable(context.filesDir)
        setReadableExecutable(typeFile)
        var failed = 0
        unitDir.walkTopDown().forEach {
            if (!setReadableExecutable(it)) failed++
        }
        LogUtil.info(TAG, "setUnitDirPermissions: $typeDir/$unitId failed = $failed")
    }
}
