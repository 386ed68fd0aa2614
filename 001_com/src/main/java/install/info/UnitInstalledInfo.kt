package install.info

/**
 * Description: 存储对应id的安装版本的情况信息
 */

data class UnitInstalledInfo(
    val id: Int = 0,
    val version: Int = 0,
    /** 单元名称 */
    val name: String = "",
    /** 单元类型 */
    val type: String = "",
    val state: Int = 0,
    /** 安装包文件大小 */
    val size: Long = 0,
    /** 安装包文件Hash */
    val hash: String = "",
    /** 安装包安装到本地的路径 */
    val installPath: String = "",
    /** 解压文件在安装目录的路径名 */
    val subInstallDir: String = "",
    val autoUninstall: Boolean = true
)
