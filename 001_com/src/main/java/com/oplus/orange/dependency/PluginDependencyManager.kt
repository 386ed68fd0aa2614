/*
 * Keeps a reverse dependency table for model plugin units, so callers can ask whether a unit can
 * be uninstalled. Construction starts updateDependency on the install coroutine scope. That call
 * builds the table from the enabled OAP and detector configs and then releases a one-shot latch.
 * canUnitBeSafelyRemoved waits briefly on the latch and checks dependents through
 * getDependentUnits. Reads and rebuilds share the instance lock, so a query made during a rebuild
 * waits until the rebuild ends.
 */
package com.oplus.orange.dependency

import com.oplus.rensalia.base.thread.InstallThreadScope
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.aiunit.configuration.IUnitConfigManager
import com.oplus.rensalia.configuration.data.DetectorInstallConfig
import com.oplus.rensalia.configuration.data.OapInstallConfig
import com.oplus.rensalia.configuration.data.UnitType
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * 模型插件依赖关系管理器
 */
class PluginDependencyManager : KoinComponent {

    companion object {
        private const val TAG = "PluginDependencyManager"
        /**
         * Upper bound in seconds that canUnitBeSafelyRemoved blocks while waiting for the first
         * table build.
         */
        private const val MAX_INIT_AWAIT_TIME_SECOND = 2L
    }

    // key: unitId, value: 依赖该unitId的其他unitId集合
    private val dependencyMap: MutableMap<Int, MutableSet<Int>> = LinkedHashMap()

    /**
     * Koin resolves this lazily on first access, which happens inside updateDependency on the
     * install scope.
     */
    private val configManager: IUnitConfigManager by inject()

    /**
     * Reaches zero when the first rebuild finishes. Later countDown calls on a zero latch do
     * nothing, so the latch only marks that the table has been built once.
     */
    private val initLatch = CountDownLatch(1)

    init {
        InstallThreadScope.INSTALL.launch {
            updateDependency()
        }
    }

    /**
     * Waits at most 2 s for the first updateDependency. On timeout await returns false without
     * throwing; the timeout is logged, and until the first build completes no unit reads as
     * removable.
     */
    private fun awaitInit() {
        // 初始化任务可能需要执行较久，如果超时则直接返回
        kotlin.runCatching { initLatch.await(MAX_INIT_AWAIT_TIME_SECOND, TimeUnit.SECONDS) }.onSuccess { completed ->
            if (!completed) {
                LogUtil.warn(TAG, "updateDependency, initLatch.await timeout ${MAX_INIT_AWAIT_TIME_SECOND}s")
            }
        }.onFailure {
            LogUtil.warn(TAG, "updateDependency, initLatch.await timeout ${MAX_INIT_AWAIT_TIME_SECOND}s")
        }
    }

    /**
     * 判断当前插件是否能被安全卸载
     * @param unitId 检测的插件ID
     * @param excludingUnitIds 排除依赖方插件ID
     * @return true，表示可以被安全卸载
     */
    fun canUnitBeSafelyRemoved(unitId: Int, excludingUnitIds: Set<Int> = setOf()): Boolean {
        awaitInit()
        // A count still above zero means the wait timed out or failed, so the unit is reported as
        // not removable.
        if (initLatch.count > 0L) {
            LogUtil.warn(TAG, "canOaaBeSafelyRemoved: dependency table not ready, unitId=$unitId")
            return false
        }
        // 获取Oaa所有依赖者
        val dependents = getDependentUnits(unitId)
        // 移除排除项
        val targetUnitIdSet = dependents - excludingUnitIds
        val result = targetUnitIdSet.isEmpty()
        LogUtil.debug(TAG, "canOaaBeSafelyRemoved: unitId=$unitId, excludingUnitIds=$excludingUnitIds, remainingDeps=$targetUnitIdSet")
        return result
    }

    // 获取依赖指定Unit的所有Unit列表
    @Synchronized
    fun getDependentUnits(unitId: Int): Set<Int> {
        // Returns a copy, so callers can iterate it while a later rebuild changes the map. An
        // unknown unitId gives an empty set.
        return dependencyMap[unitId]?.toSet() ?: emptySet()
    }

    @Synchronized
    fun updateDependency() {
        LogUtil.debug(TAG, "start initialize")
        // Cleared first so that dependents whose configs were removed or disabled since the last
        // build do not linger.
        dependencyMap.clear()
        val unitInstallConfigList = configManager.queryAllUnitInstallConfig {
            (it.unitType == UnitType.OAP.value || it.unitType == UnitType.DETECTOR.value) && !it.disabled
        }
        unitInstallConfigList.forEach { unitInstallConfig ->
            val userUnitId = unitInstallConfig.unitId
            /*
            规则，当前unitId依赖于其他unitId，将其他unitId加入dependencyMap中
            A依赖B, C
            unitId      unitId deps
            A               B,C
            B --->
            C

            记录格式为：
            |unitId(key)|    |依赖该unitId的其他unitId(value)|
               B             A
               C             A
             */
            when (unitInstallConfig) {
                is OapInstallConfig -> {
                    // Required and optional prerequisites are recorded the same way, so an
                    // optional dependency also blocks removal.
                    unitInstallConfig.oaa.forEach { prerequisiteUnitId ->
                        dependencyMap.getOrPut(prerequisiteUnitId.toInt()) { mutableSetOf() }.add(userUnitId)
                    }
                    unitInstallConfig.optOaa.forEach { prerequisiteUnitId ->
                        dependencyMap.getOrPut(prerequisiteUnitId.toInt()) { mutableSetOf() }.add(userUnitId)
                    }
                }
                is DetectorInstallConfig -> {
                    unitInstallConfig.engines.forEach { prerequisiteUnitId ->
                        dependencyMap.getOrPut(prerequisiteUnitId.toInt()) { mutableSetOf() }.add(userUnitId)
                    }
                    unitInstallConfig.optEngines.forEach { prerequisiteUnitId ->
                        dependencyMap.getOrPut(prerequisiteUnitId.toInt()) { mutableSetOf() }.add(userUnitId)
                    }
                }
            }
        }
        initLatch.countDown()
        LogUtil.debug(TAG, "Dependency table initialized,dependencyMap size: ${dependencyMap.size}")
    }
}
