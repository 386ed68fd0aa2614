/*
 * Launches a resource from its install directory, as the directory-based launchers do, but
 * overrides launch without calling the base class. The entity's root directory becomes its
 * service, and its state is set to 1 right here.
 */
package com.oplus.orange.launch

import android.app.Application
import com.oplus.rensalia.orange.data.ResInstance
import com.oplus.orange.entity.OFile
import com.oplus.orange.plugin.InstallInfo
import com.oplus.orange.utils.toResConfig
import java.io.File

internal class ZipLauncher(app: Application) : AbsLauncher(app) {

    override fun launch(entity: ResInstance): ResInstance? {
        val service = File(entity.rootDir)
        // Only existence is checked here, so a plain file at rootDir also passes and becomes the
        // service.
        if(!service.exists()) return null

        entity.setService(service)
        entity.state = 1
        return entity
    }

    override fun launchInfo(info: InstallInfo): ResInstance? {
        val file = File(info.installDir)
        if(!file.exists() || file.isFile) return null

        val config = info.toResConfig()
        val ins = OFile(config, info.installDir, "")
        ins.setService(file)

        return launch(ins)
    }
}
