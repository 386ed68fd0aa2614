/*
 * Lets a host veto module operations: each method returns whether uninstalling, recycling or
 * removing an id and version is allowed, or whether an unzipped directory is accepted.
 */
package com.oplus.orange.core.base

import com.oplus.orange.core.config.ResConfig
import java.io.File

interface OrangeInterceptor {

    // 模块卸载前询问是否可以卸载
    fun canUninstall(id: String, version: Int): Boolean

    // 询问即将回收的模块是否可以回收
    fun canRecycle(id: String, version: Int): Boolean

    // 询问模块是否可以移除
    fun canRemove(id: String, version: Int): Boolean

    // 校验解压后的资源目录
    fun verifyUnzip(unzipDir: File, config: ResConfig): Boolean

}
