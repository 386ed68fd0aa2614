/*
 * Launches a resource whose install directory holds a model file. It takes the first name that
 * File.list returns for that directory, then adds that file's size, name and SHA-256 to the config
 * built from the install info. It wraps the result in an OFile bound to the file and hands it to
 * the inherited launch.
 */
package com.oplus.orange.launch

import android.app.Application
import android.content.pm.PackageManager
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.orange.data.ResInstance
import com.oplus.orange.entity.OFile
import com.oplus.orange.plugin.InstallInfo
import com.oplus.orange.utils.FileUtil
import com.oplus.orange.utils.toResConfig
import java.io.File

/**
 * 直接加载安装目录中的模型文件
 */
internal class FileLauncher(app: Application) : AbsLauncher(app) {

    @Throws(PackageManager.NameNotFoundException::class, ClassNotFoundException::class)
    override fun launchInfo(info: InstallInfo): ResInstance? {
        val file = File(info.installDir)
        // A missing path or a plain file gives null, so no launch happens.
        if(!file.exists() || file.isFile) return null

        // search model file
        val modeFile = file.list()?.firstOrNull()
            ?: return null
        // list() returns null for an unreadable directory and an empty array for an empty one, and
        // both end in null above; File.list gives no ordering, so with several entries the pick is
        // not fixed.
        LogUtil.infoSanitized(TAG, "launchInfo $info find $modeFile")

        val modelPath = File(info.installDir, modeFile)
        val config = info.toResConfig().also {
            it.fileSize = modelPath.length()
            it.fileName = modeFile
            // A null hash from getSHA256 is stored as an empty string, so the field is set on
            // every path.
            it.fileHash = FileUtil.getSHA256(modelPath, false) ?: ""
        }
        val ins = OFile(config, info.installDir, modelPath.absolutePath)
        ins.setService(modelPath)

        // start service
        return launch(ins)
    }

    companion object {
        private const val TAG = "FileLauncher"
    }
}
