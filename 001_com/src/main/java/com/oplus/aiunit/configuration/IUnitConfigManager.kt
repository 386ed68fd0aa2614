package com.oplus.aiunit.configuration

import android.os.Bundle
import com.oplus.rensalia.configuration.data.AssetInstallConfig
import com.oplus.rensalia.configuration.data.IUnitInstallConfig
import com.oplus.rensalia.configuration.data.OapProcessConfig
import com.oplus.aiunit.configuration.data.QueryFilter
import com.oplus.rensalia.configuration.data.QueryInfo
import com.oplus.rensalia.configuration.data.UnitQueryConfig
import com.oplus.rensalia.configuration.data.UnitRunningConfig
import com.oplus.rensalia.configuration.data.UnitType
import com.oplus.rensalia.configuration.data.UnitUseInIsSupportConfig
import com.oplus.aiunit.core.data.SimpleUnitInfo
import com.oplus.aiunit.core.protocol.common.ErrorCode
import com.oplus.rensalia.delegate.IdVersionPair
import com.oplus.rensalia.downloadmanager.data.AIFile
import com.oplus.rensalia.dump.IDumpInfo
import com.oplus.rensalia.orange.data.InstallConfiguration
import com.oplus.aiunit.schedule.data.OapTaskInfo
import kotlin.Triple
import kotlin.reflect.KClass

/**
 * 配置管理器需要提供的功能
 */
interface IUnitConfigManager : IDumpInfo {

    /**
     * 获取算子的安装配置列表
     * @param predicate 条件过滤，支持使用Java的lambda，或者Kotlin的高阶函数
     * @return List<IUnitInstallConfig>，如果列表为空，表示没有符合条件的算子安装配置
     */
    fun queryAllUnitInstallConfig(predicate: (IUnitInstallConfig) -> Boolean): List<IUnitInstallConfig>

    /**
     * 查询指定unit id对应的安装配置
     * @param unitId，unit id
     * @return IUnitInstallConfig，returns null if not found
     */
    fun queryUnitInstallConfig(unitId: Int): IUnitInstallConfig?

    /**
     * 查询指定unit 名称对应的安装配置
     * @param unitName，unit name
     * @return IUnitInstallConfig，returns null if not found
     */
    fun queryUnitInstallConfig(unitName: String): IUnitInstallConfig?

    /**
     * 查询离线算子的详细配置
     * @param configName，配置名称
     * @return OapProcessConfig，returns null if not found
     */
    fun queryOapProcessConfig(configName: String): OapProcessConfig?

    /**
     * 获取算子的安装配置列表
     * @param predicate 条件过滤，支持使用Java的lambda，或者Kotlin的高阶函数
     * @return List<UnitRunningConfig>，如果列表为空，表示没有符合条件的算子安装配置
     */
    fun queryAllUnitConfigs(predicate: (UnitRunningConfig) -> Boolean): List<UnitRunningConfig>

    /**
     * 查询指定unit id对应的安装配置
     * @param unitId，unit id
     * @return UnitRunningConfig，returns null if not found
     */
    fun queryUnitRunningConfig(unitId: Int): UnitRunningConfig?

    /**
     * 查询指定unit 名称对应的安装配置
     * @param unitName，unit name
     * @return UnitRunningConfig，returns null if not found
     */
    fun queryUnitRunningConfig(unitName: String): UnitRunningConfig?

    /**
     * 查询预装updatable资源列表
     * @return List<AssetInstallConfig>，returns null if not found
     */
    fun queryPreinstallAssetsConfig(): List<AssetInstallConfig>?

    /**
     * 查询本地预装的文件，存在返回具体文件列表
     * @param groupName, 检测点/场景名称
     * @param sceneOrDetect, 标记是检测点还是场景
     * @param unitIds unit id列表
     * @param detectNames 检测点列表
     * @return List<AIFile>，returns null if not found
     */
    fun queryUnitFiles(
        groupName: String,
        sceneOrDetect: Int,
        filter: QueryFilter,
        unitIds: List<Int>? = null,
        detectNames: List<String>? = null
    ): List<AIFile>?

    /**
     * 获取标记为preinstall的注册文件中的unit config的key值和版本号
     * @return Map<Int, Long>, key值为unit id, value为unit version, returns null if not found
     */
    fun queryUnitConfigsWithPreFile() : Map<Int, Long>?

    /**
     * 根据unit id来查询是否为算子支持的检测能力
     * @param unitId unit id
     * @return UnitQueryConfig
     */
    fun queryUnitConfigById(unitId: Int): UnitQueryConfig?

    /**
     * 根据检测点名称查询对应的算子配置<br></br>
     * 需要注意同一个检测点名称可能存在多个算子配置
     * @param detectName 检测点配置名称
     * @param filter 查询过滤
     * @return List<SimpleUnitInfo>
     */
    fun querySimpleUnitInfo(detectName: String, filter: QueryFilter? = null): List<SimpleUnitInfo>?

    /**
     * 根据检测点名称查询对应的详细配置信息
     * @param detectName 检测点配置名称
     * @param filter 查询过滤
     * @return Bundle, 返回的结果每个key对应一个detect name相关的数据值
     */
    fun queryDetectInfo(detectName: String, filter: QueryFilter? = null): Bundle

    /**
     * 根据检测点名称获取对应的算子信息(无具体配置信息)
     * @param detectName string, 检测点名称
     * @param filter 查询过滤
     * @param forceAvailable 是否强制可用
     * @param unitId 指定的unit id
     * @return Triple<UnitRunningConfig, Boolean, ErrorCode>
     */
    fun getSupportOrAvailable(
        detectName: String,
        filter: QueryFilter,
        forceAvailable: Boolean,
        unitId: Int? = null
    ): Triple<UnitRunningConfig, Boolean, ErrorCode>?


    /**
     * 更新的时候，获取未被使用并且不想要保存的文件
     * @return List<IdVersionPair>
     */
    fun queryUnusedUnits(): List<IdVersionPair>?

    /**
     * 更新状态
     * @param unitId 待更新算子的id
     * @param unitVersion 新版本的版本号
     * @param state 安装结果的状态码
     * @param oldConfig 直接上传一份旧的算子配置(算子更新前)
     */
    fun notifyUnitStateChange(
        unitId: Int,
        unitVersion: Int,
        state: Int,
        oldConfig: InstallConfiguration? = null
    )

    /**
     * 获取算子的配置更新时间
     * @return Long
     */
    fun getConfigLastUpdateTime(): Long

    /**
     * 模块判断旧算子是否允许删除
     * @param id 算子id
     * @param curVersion 当前版本号
     *
     */
    fun uninstallOldVersionOnLaunched(id: Int, curVersion: Int)

    /**
     * 判断是否挂起OapTask
     * @param oapTaskInfo 指定 OapTask
     */
    fun isNeedToSchedule(oapTaskInfo: OapTaskInfo): Boolean

    /**
     * 获取用户偏好
     * @return Int 用户偏好的枚举值
     */
    fun getUserPreferences(detectName: String): Int

    /**
     * 设置用户偏好
     * @return boolean 设置是否成功
     */
    fun setUserPreferences(detectName: String, type: Int): Boolean

    /**
     * 判断是否支持指定检测点
     */
    fun isDetectSupported(detectName: String, filter: QueryFilter? = null): Boolean

    /**
     * 判断是否支持指定算子
     */
    fun isUnitSupported(unitName: String): Boolean

    /**
     * 广播算子更新信息到对应进程
     * @param unitId 即将在本地安装的算子id
     * @param unitVersion 目标安装的版本
     */
    fun tryBroadcastUnitVersionUpdate(unitId: Int, unitVersion: Int)

    /**
     * 通知准备更新算子
     * @param unitIds 算子id列表
     * @param caller 调用方
     *
     */
    fun updateUnitToAutoDownload(unitIds: List<Int>, caller: String)

    /**
     * 获取本地对应检测点的算子和文件总大小
     */
    fun queryLocalFileSizeBySceneName(sceneName:String, filter: QueryFilter?):Long

    /**
     * 判断应用是否支持
     */
    fun checkUnitValidBySceneName(sceneName:String, filter: QueryFilter?):Boolean

    /**
     * 判断应用是否支持
     */
    fun checkUnitValidBySceneNames(sceneNames: List<String>, filter: QueryFilter?): Map<String, Boolean>

    fun queryPendingDownloadSizeByScene(sceneName: String, filter: QueryFilter?): Long

    /**
     * 查询本地已有的大模型设置项
     */
    fun queryLocalLLMSettingsNames(filter: QueryFilter): List<String>

    fun isUnitRunningAvailable(
        unitName: String,
        filter: QueryFilter = QueryFilter()
    ): Boolean

    /**
     * The enabled units of the group (scene or detect) that are marked preload.
     */
    fun queryPreloadUnitConfig(groupName: String, filter: QueryFilter?, isScene: Boolean): List<UnitQueryConfig>
    fun queryUnitInfoByGroup(
        groupName: String,
        filter: QueryFilter,
        isScene: Boolean
    ): QueryInfo

    fun isLLMEnable(filter: QueryFilter?) : Boolean

    /**
     * A null result has to be handled by the caller as no config for this unitId.
     */
    fun queryUnitUseInIsSupportConfig(unitId: Int): UnitUseInIsSupportConfig?

    fun queryEnabledUnitConfigByScene(sceneName: String, filter: QueryFilter?): List<IUnitInstallConfig>
    /**
     * Returns nothing, so the caller gets no signal of whether unitId was known or the update
     * applied.
     */
    fun updateInstalledUnitConfig(unitId: Int, unitType: UnitType)
    /**
     * The T : Any bound keeps T non-nullable, so a null result is how an absent config is
     * reported.
     */
    fun <T : Any> queryCommonConfig(classType: KClass<T>): T?
}
