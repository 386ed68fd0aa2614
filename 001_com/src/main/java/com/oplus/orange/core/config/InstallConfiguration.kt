package com.oplus.orange.core.config

/**
 * 资源配置信息
 */
data class InstallConfiguration(
    var id: String = "",
    var version: Int = 0,
    var name: String = "",
    var type: ResType = ResType.FILE,

    var state: InstallState = InstallState.UNKNOWN,

    var sourceScheme: String = "assets",
    var sourcePath: String? = null,
    var sourceSize: Long = 0L,
    var sourceHash: String = "",

    var copiedPath: String? = null,
    var subInstallDir: String = "", // 子安装路径

    var updateTime: String = ""
)
