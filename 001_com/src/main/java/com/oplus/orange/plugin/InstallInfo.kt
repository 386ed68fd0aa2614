package com.oplus.orange.plugin

/**
 * 安装信息
 */
data class InstallInfo(
        var id: String,
        var version: Int,
        var type: String,
        val installDir: String,
        var subDir: String,
        var autoUninstall: Boolean,
        var unzipDirList: List<String> = emptyList(),
        var schemaVersion : Pair<Int, Int> = Pair(1, 0) //schemaVersion: 该插件所使用的schema版本
)
