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
    // A new entry always starts as REGISTERED with sub-install type "file", and its creation time
    // is stamped when it is converted.
    return InstallConfiguration(
            id = id,
            version = version,
            name = fileName,
            type = type,
            state = InstallState.REGISTERED,
            subInstallType = "file",    //默认是 file类型
            installDir = path,
            fileSize = fileSize,
            fileHash = fileHash,
            extra = null,
            subDir = subDir,
            createTime = Utils.currentFormatTime(),
            autoInstall = autoUninstall,
            unzipDirList = unzipDirList,
            schemaVersion = schemaVersion
    )
}

/**
 * InstallInfo holds no file name, size or hash, so these are filled with empty and zero values,
 * and the type is looked up through ResType.findById.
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
