package com.oplus.orange.install

import android.app.Application
import com.oplus.rensalia.orange.data.ResConfig
import com.oplus.orange.entity.OFile
import java.io.File

class FileInstaller(app: Application) : AbsInstaller(app) {
    companion object {
        private const val TAG = "FileInstaller"
    }

    /**
     * Install the resource
     * @param resPath the path to the resource
     * @param rootDir the directory to store the resource
     * @return the installed resource
     */
    override fun install(
        resPath: String,
        rootDir: String,
        config: ResConfig
    ): OFile? {
        val fileTmp = File(resPath)
        if (!fileTmp.exists() || !fileTmp.isFile)
            return null

        val oFile = OFile(config, rootDir, resPath)
        oFile.setService(fileTmp)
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
        val fileTmp = File(resPath)
        if (!fileTmp.exists() || !fileTmp.isFile)
            return null

        val res = OFile(config, rootDir, resPath)
        res.setService(File(resPath))
        return res
    }

}
