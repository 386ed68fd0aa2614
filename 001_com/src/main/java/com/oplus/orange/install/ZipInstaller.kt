package com.oplus.orange.install

import android.app.Application
import com.oplus.rensalia.orange.data.ResConfig
import com.oplus.orange.entity.OFile
import com.oplus.orange.utils.FileUtil
import java.io.File

class ZipInstaller(app: Application) : AbsInstaller(app) {

    /**
     * Install the resource
     * @param resPath the path to the resource
     * @param rootDir the directory to store the resource
     * @return the installed resource
     */
    override fun install(resPath: String, rootDir: String, config: ResConfig): OFile? {
        var unzipped = false
        val fileTmp = File(resPath)
        if (fileTmp.exists() && fileTmp.isFile) {
            unzipped = FileUtil.unzipFile(resPath, rootDir, true)
        }
        if (unzipped) {
            val dir = File(rootDir)
            if (dir.exists()) {
                val res = OFile(config, rootDir, resPath)
                res.setService(File(rootDir))
                return res
            }
        }

        return null
    }

    /**
     * Install the resource in cache
     */
    override fun installCache(
        resPath: String,
        rootDir: String,
        config: ResConfig
    ): OFile? {
        val dir = File(rootDir)
        if (!dir.exists()) {
            return null
        }
        val res = OFile(config, rootDir, resPath)
        res.setService(File(rootDir))
        return res
    }
}
