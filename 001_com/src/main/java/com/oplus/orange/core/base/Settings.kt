/*
 * Holds the framework configuration. The val fields are fixed when the object is built, while the
 * var fields can be changed later on the same instance.
 */
package com.oplus.orange.core.base

/**
 * recycleTime is in milliseconds: the default 15 * 60 * 1000 equals 900000.
 */
data class Settings(
    @Deprecated("废弃，使用sp保存")
    val manifestDir: String,//manifest目录
    val rootDir: String,//部署根目录
    val threadNum: Int = 3,//任务最大并发数量
    val isAutoCopy: Boolean = false,//安装过程是否进行资源拷贝
    val hook: Boolean = false,//是否启用插件化框架的hook能力
    val hookContext: Boolean = false,//是否启用context的hook能力
    val optimization: Boolean = false,//是否启用优化
    var autoUninstallOld: Boolean = true,//是否自动卸载旧版本
    var autoRecycle: Boolean = true,//是否自动回收
    var removeWhenDestroy: Boolean = false,//释放时是否执行移除操作
    var recycleTime: Long = 15 * 60 * 1000L,//执行自动回收的周期，默认15分钟
    var uninstallLongUnused: Boolean = false,//是否清理长期未使用的模块，默认false
    var uninstallTime: Long = 30//清理长期未使用模块的时间，默认30
) {

    /**
     * 输出一个简短的设置
     */
    fun toShortString(): String {
        // Only four fields are printed, so two Settings that differ in any other field give the
        // same short string.
        return "Settings[threadNum:${threadNum}, isAutoCopy:${isAutoCopy}, remove: ${removeWhenDestroy}, hook: ${hook}]"
    }
}
