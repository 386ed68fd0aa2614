/*
 * Converts between the plugin-side InstallInfo and the data-layer ResConfig and
 * InstallConfiguration types. toInstallConfigEntity builds a record in the REGISTERED state whose
 * source is the given path under the file scheme, with no copied path yet and the current
 * formatted time as its update time.
 */
package com.oplus.orange.utils

import com.oplus.rensalia.orange.data.InstallConfiguration
import com.oplus.rensalia.orange.data.InstallState
import com.oplus.rensalia.orange.data.ResConfig
import com.oplus.rensalia.orange.data.ResType
import com.oplus.orange.plugin.InstallInfo

/**
 * [ResConfig] to [InstallConfiguration]
 */
fun ResConfig.toInstallConfigEntity(path: String): InstallConfiguration {
    return InstallConfiguration(
            id = id,
            version = version,
            name = fileName,
            type = type,
            state = InstallState.REGISTERED,
            sourceScheme = "file",    //默认是 file类型
            sourcePath = path,
            sourceSize = fileSize,
            sourceHash = fileHash,
            copiedPath = null,
            subInstallDir = subDir,
            updateTime = Utils.currentFormatTime(),
            autoUninstall = autoUninstall,
            unzipDirList = unzipDirList,
            schemaVersion = schemaVersion
    )
}

/**
 * InstallInfo carries no file name, size or hash, so those are set empty or zero, and the type
 * string is resolved through ResType.findById.
 */
fun InstallInfo.toResConfig(): ResConfig {
    return ResConfig(
        id = id,
        version = version,
        fileName = "",
        fileSize = 0,
        fileHash = "",
        type = ResType.findById(type),
        subDir = subDir,
        autoUninstall = autoUninstall,
        unzipDirList = unzipDirList,
        schemaVersion = schemaVersion
    )
}
