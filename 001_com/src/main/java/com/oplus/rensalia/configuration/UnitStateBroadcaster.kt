/*
 * Sends a permission-restricted broadcast that describes a unit and the local versions of its
 * child units. tryBroadcast looks up the given id: if it is a configured unit, that unit is
 * handled as a parent. Otherwise the id is looked up as a child in a parent-to-children map built
 * from every unit that declares updateBroadcast, and each matching parent is re-broadcast with its
 * locally stored version. handleParent and broadcastUnitInstalled each drop the intent silently on
 * missing info, an incomplete unit, or a blank permission or action. tryBroadcast is synchronized,
 * so these steps run one call at a time.
 */
package com.oplus.rensalia.configuration

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.aiunit.configuration.data.base.UnitConfig
import com.oplus.aiunit.configuration.data.base.UpdateBroadcastInfo
import com.oplus.aiunit.configuration.router.UnitRouter

object UnitStateBroadcaster {
    private const val TAG = "UnitStateBroadcaster"
    /**
     * Info logs use LOG_TAG through android Log behind a LogUtil.logLevel check, while error paths
     * go through LogUtil with TAG.
     */
    private const val LOG_TAG = "RensaLia-UnitStateBroadcaster"

    // 广播数据的版本号
    private const val CURRENT_BROADCAST_VERSION = 2

    // 广播:当前oap状态
    private const val EXTRA_OAP_API = "oap_api" // string
    private const val EXTRA_OAP_NAME = "oap_name" // string
    private const val EXTRA_OAP_ID = "oap_id" // int
    private const val EXTRA_OAP_VERSION = "oap_version" // int

    // 广播:当前oap的依赖项
    private const val EXTRA_OAA_LIST = "oaa_list" // list
    /**
     * Keys inside each per-child Bundle of EXTRA_OAA_LIST, not top-level intent extras.
     */
    private const val EXTRA_OAA_ID = "oaa_id" // int
    private const val EXTRA_OAA_VERSION = "oaa_version" // int

    // 广播数据的版本
    private const val EXTRA_BROADCAST_VERSION = "broadcast_version" // int

    /**
     * 尝试广播；方法加锁，串行执行
     */
    @Synchronized
    fun tryBroadcast(context: Context, id: Int, version: Int) {
        val router = UnitRouter.getInstance(context)

        // Rebuilt from the router's unit table on each call, so it reflects the current
        // configuration.
        val broadcastMap = getBroadcastMap(context)

        // 这里判定的是 unit_id
        val unitConfig = router.getUnitById(id)
        // A non-null config means the id is itself a unit, so only that unit is broadcast; the
        // parent search runs only for ids with no config of their own.
        if (unitConfig == null) {
            handleChildren(id, version, router, context, broadcastMap)
        } else {
            handleParent(id, version, router, context, unitConfig)
        }
    }

    private fun handleChildren(
        childUnitId: Int,
        childUnitVersion: Int,
        router: UnitRouter,
        context: Context,
        broadcastMap: Map<Int, Set<Int>>
    ) {
        // 获取所有父节点
        val needBroadcastMap = broadcastMap.filterValues {
            // With a map of {10 -> [1, 2], 11 -> [2]}, child 2 matches parents 10 and 11, while
            // child 3 matches nothing and no broadcast is sent.
            it.contains(childUnitId)
        }
        if (needBroadcastMap.isNotEmpty() && LogUtil.logLevel <= Log.INFO) {
            Log.i(
                LOG_TAG,
                "handleChildren, children $childUnitId hit;" +
                    "\nneed broadcast: ${needBroadcastMap.toFormattedString()};" +
                    "\n full map: ${broadcastMap.toFormattedString()}"
            )
        }

        // 一个子节点可能对应多个父节点
        for ((parentId) in needBroadcastMap) {
            val parentUnit = router.getUnitById(parentId)
            if (parentUnit == null) {
                if (LogUtil.logLevel <= Log.INFO) {
                    Log.i(LOG_TAG, "handleChildren, parent $parentId config is null, skip.")
                }
                // This continues rather than returns, so any parents after a missing one still get
                // a broadcast for this child.
                continue
            }
            // The parent's version comes from the local store, not from the caller, whose version
            // belongs to the child; it is converted with toInt before use.
            val parentVersion = router.localStore.getLocalUnitVersion(parentId)
            if (LogUtil.logLevel <= Log.INFO) {
                Log.i(LOG_TAG, "handleChildren, child id $childUnitId trigger it's parent $parentId case")
            }
            handleParent(parentId, parentVersion.toInt(), router, context, parentUnit)
        }
    }

    private fun handleParent(
        unitId: Int,
        version: Int,
        router: UnitRouter,
        context: Context,
        unitConfig: UnitConfig
    ) {
        // Units without updateBroadcast are not broadcast targets.
        val updateBroadcastInfo = unitConfig.updateBroadcast
        if (updateBroadcastInfo == null) {
            if (LogUtil.logLevel <= Log.INFO) {
                Log.i(LOG_TAG, "handleParent, parent: $unitId ${unitConfig.unitName} info is null, don't broadcast")
            }
            return
        }
        // The enable-and-complete check is keyed by unit name, not id.
        if (!router.isUnitEnableAndComplete(unitConfig.unitName)) {
            if (LogUtil.logLevel <= Log.INFO) {
                Log.i(LOG_TAG, "handleParent, parent: $unitId ${unitConfig.unitName} is not complete, don't broadcast")
            }
            return
        }

        // The Intent is built even if action is null or blank; broadcastUnitInstalled rejects that
        // case before sending.
        val intent = Intent(updateBroadcastInfo.action).apply {
            // The extras layout version travels with each broadcast as CURRENT_BROADCAST_VERSION.
            putExtra(EXTRA_BROADCAST_VERSION, CURRENT_BROADCAST_VERSION)

            // parent
            putExtra(EXTRA_OAP_ID, unitId)
            putExtra(EXTRA_OAP_VERSION, version)
            putExtra(EXTRA_OAP_NAME, unitConfig.unitName)
            // EXTRA_OAP_API carries detectName, not the unit name.
            putExtra(EXTRA_OAP_API, unitConfig.detectName)

            // children
            val oaaList = arrayListOf<Bundle>()
            // Each child becomes its own Bundle of id and local version. With no children, an
            // empty list is still attached.
            unitConfig.getChildren().forEach {
                val bundle = Bundle().apply {
                    val curUnitId = it.toInt()
                    putInt(EXTRA_OAA_ID, curUnitId)
                    putInt(EXTRA_OAA_VERSION, router.localStore.getLocalUnitVersion(curUnitId).toInt())
                }
                oaaList.add(bundle)
            }
            putParcelableArrayListExtra(EXTRA_OAA_LIST, oaaList)
        }
        if (LogUtil.logLevel <= Log.INFO) {
            Log.i(LOG_TAG, "handleParent, ready to send broadcast by parent: $unitId ${unitConfig.unitName}")
        }
        broadcastUnitInstalled(intent, context, updateBroadcastInfo)
    }

    private fun broadcastUnitInstalled(intent: Intent, context: Context, broadcastInfo: UpdateBroadcastInfo) {
        // Both guards log an error and return without throwing, so the caller cannot see the drop.
        if (broadcastInfo.permission.isNullOrBlank()) {
            LogUtil.error(TAG, "broadcastUnitInstalled, empty permission, return")
            return
        }
        if (broadcastInfo.action.isNullOrBlank()) {
            LogUtil.error(TAG, "broadcastUnitInstalled, empty action, return")
            return
        }
        // Any exception from sending is logged here instead of escaping tryBroadcast.
        kotlin.runCatching {
            if (LogUtil.logLevel <= Log.INFO) {
                Log.i(LOG_TAG, "broadcastUnitInstalled, " +
                    "broadcast on installed, Intent: $intent, extra: ${intent.extras}")
            }
            // Only receivers holding this permission get the broadcast.
            context.sendBroadcast(intent, broadcastInfo.permission)
        }.onFailure { error ->
            LogUtil.error(TAG, "broadcastUnitInstalled, encountered exception when broadcasting, $error")
        }
    }

    private fun getBroadcastMap(context: Context): Map<Int, Set<Int>> {
        val map = mutableMapOf<Int, Set<Int>>()
        val router = UnitRouter.getInstance(context)

        // 得到所有父节点的配置
        val parentConfigs = router.unitTable.filter {
            // Only units that declare updateBroadcast become keys, so only they can be found as
            // parents of a child.
            it.value.updateBroadcast != null
        }
        // 用map存储
        for ((_, config) in parentConfigs) {
            // Keys come from config.unitId, not the table key, and toSet removes duplicate
            // children. If two configs share a unitId, the later entry overwrites the earlier one.
            map[config.unitId] = config.getChildren().toSet()
        }
        return map
    }

    /**
     * Renders {10 -> {1, 2}} as "10 -> [1, 2]", one line per entry.
     */
    private fun Map<Int, Set<Int>>.toFormattedString() =
        entries.joinToString("\n") { (key, value) ->
            "$key -> ${value.joinToString(", ", "[", "]")}"
        }
}
