/*
 * Handles unit events sent through the delegate, choosing work by the stamp's event string.
 * Uninstall and cleanup events go to the injected installer. A region-change event hands the
 * pack's download and uninstall lists to a helper. The drive event starts each named unit in
 * setup-only mode. Every call first turns debug mode off and returns a new Pack with an empty
 * Bundle whatever happens, and unknown events do nothing else.
 */
package com.oplus.rensalia.urt.module

import android.content.Context
import android.os.Bundle
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.aiunit.configuration.IUnitConfigManager
import com.oplus.aiunit.core.ParamPackage
import com.oplus.rensalia.delegate.DelegateProcessor
import com.oplus.rensalia.delegate.Pack
import com.oplus.rensalia.delegate.Stamp
import com.oplus.rensalia.delegate.UpdateUnitsPack
import com.oplus.aiunit.schedule.TaskScheduler
import com.oplus.aiunit.schedule.data.OapTaskInfo
import com.oplus.aiunit.urt.base.RegionChangeUpdateUnitsHelper
import com.oplus.aiunit.urt.base.UnitInstaller
import app.unit.schedule.IUnitManager
import org.koin.core.component.inject

class UnitProcessor : DelegateProcessor {
    /**
     * All five dependencies are resolved lazily through Koin on first use. IUnitManager here is
     * the UnitManager singleton from the unit Koin module.
     */
    private val configManager by inject<IUnitConfigManager>()
    private val scheduler by inject<TaskScheduler>()
    private val installer by inject<UnitInstaller>()
    private val statusController by inject<IUnitManager>()
    private val context by inject<Context>()

    /**
     * 第一段：ai 作为 AI 调度框架名
     * 第二段：processor 标识是事件处理单元
     * 第三段：unit_manager 标识处理单元名
     */
    override val name: String
        get() = "ai::processor::unit_manager"


    /**
     * Every return, including the early one when the unit list is missing, gives an empty Pack, so
     * callers get no result data.
     */
    override fun process(pack: Pack, stamp: Stamp): Pack {
        // Runs before dispatch on every event, unknown ones included.
        statusController.setDebugMode(false)
        when (stamp.event) {
            "ai::event::uninstall" -> {
                installer.processUninstall(pack)
            }

            "ai::event::cleanse_legacy" -> {
                installer.cleanseLegacy()
            }

            "ai::event::cleanse_old_version_and_disable_units" -> {
                installer.cleanseOldVersionAndDisableUnits()
            }

            "ai::event:region_change_update_units" -> {
                LogUtil.i(
                    "UnitProcessor",
                    "process: get event=ai::event:region_change_update_units"
                )
                // A new helper is made for each event, so no helper state carries between calls.
                val regionChangeHelper = RegionChangeUpdateUnitsHelper()
                // Other pack types are ignored.
                if (pack is UpdateUnitsPack) {
                    regionChangeHelper.updateUnit(pack.needDownloadUnits, pack.needUninstallUnits)
                }
            }

            "ai::event::driveUnits" -> {
                // A missing unit_name_list returns at once; an empty list skips the loop and
                // reaches the same empty result.
                val unitList = pack.data.getStringArrayList("unit_name_list") ?: return Pack(Bundle())
                LogUtil.debug("UnitProcessor", "process driveUnits $unitList")
                for (unitName in unitList) {
                    // A unit is driven only if it has a running config and is also marked
                    // available; otherwise it is skipped and the loop goes on.
                    val unitConfig = configManager.queryUnitRunningConfig(unitName)?.let {
                        if (configManager.isUnitRunningAvailable(unitName)) {
                            it
                        } else null
                    }
                    unitConfig?.let { config->
                        val pp = ParamPackage()
                        pp.setParam(
                            "package::only_setup",
                            1
                        ) //禁掉启动 core 后的调用 whatever，只setup-init
                        pp.setParam(
                            "package::stop_after_setup",
                            1  //完成 setup 后 释放进程
                        )

                        // The task id joins detectName and the current millis: detectName "ocr" at
                        // 1700000000000 gives "ocr_1700000000000".
                        val taskInfo = OapTaskInfo(
                            "${config.detectName}_${System.currentTimeMillis()}",
                            context.packageName,
                            config,
                            pp,
                            "drive"
                        )
                        // If scheduling is needed the task is queued by scheduleTask, else its
                        // process is started directly. The call sits inside the log string
                        // template, so it runs before LogUtil.debug is called, and its return code
                        // is only logged.
                        val needToSchedule = configManager.isNeedToSchedule(taskInfo)
                        LogUtil.debug(
                            "UnitProcessor",
                            "process driveUnit $unitName, scheduleCode:${
                                if (needToSchedule) {
                                    scheduler.scheduleTask(taskInfo)
                                } else scheduler.startProcessForTask(taskInfo)
                            }"
                        )
                    }
                }

            }
        }
        return Pack(Bundle())
    }

    companion object

}
