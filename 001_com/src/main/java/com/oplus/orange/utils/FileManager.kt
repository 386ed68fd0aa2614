/*
 * Removes trash entries under the resource root directory, gated by a flag in injected key-value
 * storage. deleteAllTrashFile checks the flag, walks the root through deleteTrashFiles, then
 * clears the stored trash list and writes the flag. Both dependencies are injected by Koin, so
 * Koin must be started before first use.
 */
package com.oplus.orange.utils

import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.orange.config.KVTool
import com.oplus.orange.interfaceorangeres.IOrangeResPathProvider
import java.io.File
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

object FileManager : KoinComponent {
    private const val TAG = "FileManager"
    private const val TRASH_SUBSTRING = "-Trash-"
    private val kv: KVTool by inject()
    private val pathProvider: IOrangeResPathProvider by inject()

    /**
     * Delete trash files recursively.
     *
     * @param dir the path
     */
    private fun deleteTrashFiles(dir: File) {

        dir.listFiles()?.forEach {
            // A matching directory is deleted whole through FileUtil and never descended into,
            // while a non-matching directory is searched further.
            if (it.name.contains(TRASH_SUBSTRING)) {
                FileUtil.deleteFile(it.absolutePath)
            } else {
                if (it.isDirectory) deleteTrashFiles(it)
            }
        }
    }

    fun deleteAllTrashFile() {
        val istrash = kv.isCleanTrashFile()
        if (!istrash) return
        LogUtil.debug(TAG, "deleteAllTrashFile: start")
        deleteTrashFiles(File(pathProvider.getRootDir()))
        kv.clearTrashList()
        kv.setCleanTrashFile(true)
    }
}
