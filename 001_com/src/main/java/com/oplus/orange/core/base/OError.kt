/*
 * Describes an install error as a code plus an optional message. With no arguments it means no
 * error, with code 0 and a null msg, and as a data class two errors with the same code and msg are
 * equal.
 */
package com.oplus.orange.core.base

/**
 * [Orange]框架安装错误处理类
 * @param code错误码，表示错误类型
 * @param msg错误信息
 */
data class OError(
    val code: Int = ERR_NONE,
    val msg: String? = null
) {
    /**
     * Codes are grouped by tens for each stage: 30 is the general copy failure and 31–32 refine
     * it, and 40 with 41–43 do the same for install.
     */
    companion object {
        //无错误
        const val ERR_NONE = 0
        //初始化失败
        const val ERR_INIT_FAILED = 10
        //注册失败
        const val ERR_REGISTER_FAILED = 20
        //拷贝失败
        const val ERR_COPY_FAILED = 30
        // 文件未找到
        const val ERR_COPY_FAILED_FILE_NOT_FOUND = 31
        // 校验失败
        const val ERR_COPY_FAILED_FILE_VERIFY_FAILED = 32
        // 安装失败
        const val ERR_INSTALL_FAILED = 40
        // 未发现有效的配置信息
        const val ERR_INSTALL_FAILED_NO_CONFIGURATION = 41
        // 未完成拷贝
        const val ERR_INSTALL_FAILED_NOT_COPY = 42
        // 拷贝路径错误
        const val ERR_INSTALL_FAILED_COPY_PATH = 43
        //激活失败
        const val ERR_LAUNCH_FAILED = 50
        //释放失败
        const val ERR_DESTROY_FAILED = 60
    }
}
