/*
 * Launches a resource whose install directory is itself the service. After checking that the
 * directory exists and is not a file, it builds an OFile with an empty model path, binds the
 * directory and passes it to the inherited launch.
 */
package com.oplus.orange.launch

import android.app.Application
import android.content.pm.PackageManager
import com.oplus.rensalia.orange.data.ResInstance
import com.oplus.orange.entity.OFile
import com.oplus.orange.plugin.InstallInfo
import com.oplus.orange.utils.toResConfig
import java.io.File

internal class OAP2Launcher(app: Application) : AbsLauncher(app) {

    @Throws(PackageManager.NameNotFoundException::class, ClassNotFoundException::class)
    override fun launchInfo(info: InstallInfo): ResInstance? {
        val file = File(info.installDir)
        if(!file.exists() || file.isFile) return null

        val config = info.toResConfig()
        // No single model file is chosen here, so the path argument is empty.
        val ins = OFile(config, info.installDir, "")
        ins.setService(file)

        return launch(ins)
    }
}
