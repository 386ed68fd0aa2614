/*
 * Subscribes to OSense resource events for CPU-load changes and scene changes, and republishes
 * them as AIEvent subclasses. onRegister passes eventCallback and an EventConfig of eventTypes to
 * the OsenseResEventClient singleton. Each callback is handed to the publisher through
 * postImmediately, where handleEventResult does the work. It turns CPU level transitions into
 * OSenseCpuEvent, and Camera or Game enter/exit into OSenseCameraEvent or OSenseGameEvent.
 * cpuLevel is the only state kept between callbacks, and each new CPU level is compared with it.
 */
package com.oplus.rensalia.dratelin.publisher

import android.content.Context
import android.os.RemoteException
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.dratelin.AbsPublisher
import com.oplus.rensalia.dratelin.EventPublisher
import com.oplus.osense.OsenseResEventClient
import com.oplus.osense.eventinfo.EventConfig
import com.oplus.osense.eventinfo.OsenseEventCallback
import com.oplus.osense.eventinfo.OsenseEventResult
import app.event.AIEvent
import dratelin.event.OSenseCameraEvent
import dratelin.event.OSenseCpuEvent
import dratelin.event.OSenseGameEvent

class OSensePublisher(context: Context) : AbsPublisher() {
    companion object {
        //进入退出场景,进入：0， 退出：1
        const val OSENSE_ENTER_STATE = 0
        const val OSENSE_EXIT_STATE = 1

        const val CPU_EVENT_CHANGE_TYPE = 103

        const val SCENE_EVENT_CHANGE_TYPE = 101
    }

    // 最近的cpu等级.0:非法，1：低负载，2：高负载。
    internal var cpuLevel = 1

    /**
     * Both ids are registered together; any other eventType that reaches handleEventResult is only
     * logged.
     */
    internal val eventTypes =
        hashSetOf<Int>(CPU_EVENT_CHANGE_TYPE, SCENE_EVENT_CHANGE_TYPE)

    private val oSenseClient: OsenseResEventClient by lazy {
        OsenseResEventClient.getInstance()
    }
    val eventCallback = object : OsenseEventCallback {

        // Only the log line runs inside the callback itself; parsing runs later through
        // postImmediately.
        override fun onEventSceneChanged(eventResult: OsenseEventResult?) {
            LogUtil.info("OSensePublisher", "onEventSceneChanged: $eventResult")
            this@OSensePublisher
                .postImmediately {
                    handleEventResult(eventResult)
                }
        }
    }

    override fun onRegister() {
        super.onRegister()
        val oSenseRegisterRes = registerCallback(
            eventCallback,
            EventConfig(
                eventTypes
            )
        )
        LogUtil.info(
            "OSensePublisher",
            "registerOSenseCallback: oSenseRegisterRes=$oSenseRegisterRes eventTypeSet=$eventTypes"
        )
    }

    internal fun handleEventResult(eventResult: OsenseEventResult?) {
        // A null result skips all handling and falls through to the log after the elvis operator.
        eventResult?.run {
            val eventType = eventType
            val eventStateType = eventStateType
            val extraData = extraData
            when (eventType) {
                // 处理Cpu事件变化逻辑
                CPU_EVENT_CHANGE_TYPE -> {
                    val eventStateType = eventStateType
                    // Only state type 2 is handled; any other state type is logged and leaves
                    // cpuLevel unchanged.
                    if (eventStateType == 2) {
                        // lastCpuLoadLevel from the event is only logged; the comparison uses the
                        // locally kept cpuLevel.
                        val lastCpuLevel = extraData.getInt("lastCpuLoadLevel")
                        val curCpuLevel = extraData.getInt("level")
                        val curCpuLoad = extraData.getInt("cpuLoad")
                        LogUtil.info(
                            "OSensePublisher",
                            "onEventSceneChangedInner: eventType=$eventType" +
                                ": lastCpuLevel=$lastCpuLevel localLastCpuLevel="
                                + "$cpuLevel curCpuLevel=$curCpuLevel" +
                                " cpuLoad=$curCpuLoad"
                        )
                        // Example: with cpuLevel 1 and level 2, this posts OSenseCpuEvent(true,
                        // cpuLoad) and stores 2. A later level 1 then takes the falling branch
                        // with curCpuLevel 1 and posts OSenseCpuEvent(false, cpuLoad).
                        if (cpuLevel < curCpuLevel) {
                            // 说明当前负载变高
                            when (cpuLevel) {
                                1 -> {
                                    postEvent(OSenseCpuEvent(true, curCpuLoad))
                                }
                                2 -> {
                                    postEvent(OSenseCpuEvent(true, curCpuLoad))
                                }
                                else -> {
                                    LogUtil.info(
                                        "OSensePublisher",
                                        "handleCpuChanged: abnormal situation, ignore."
                                    )
                                }
                            }
                        } else if (cpuLevel > curCpuLevel) {
                            // 说明当前负载降低
                            when (curCpuLevel) {
                                // In the falling branch the new level decides the flag: 1 posts
                                // false, 2 posts true, and anything else posts nothing.
                                1 -> {
                                    postEvent(OSenseCpuEvent(false, curCpuLoad))
                                }
                                2 -> {
                                    postEvent(OSenseCpuEvent(true, curCpuLoad))
                                }
                                else -> {
                                    LogUtil.info(
                                        "OSensePublisher",
                                        "handleCpuChanged: abnormal situation, ignore."
                                    )
                                }
                            }
                        } else {
                            LogUtil.info(
                                "OSensePublisher",
                                "handleCpuChanged: same level, ignore."
                            )
                        }
                        // Stored even when nothing was posted, so an ignored level still becomes
                        // the base for the next comparison.
                        cpuLevel = curCpuLevel
                    } else {
                        LogUtil.info(
                            "OSensePublisher",
                            "onEventSceneChangedInner: eventStateType="
                                    + "$eventStateType, ignore."
                        )
                    }
                }
                // 处理场景事件变化逻辑
                SCENE_EVENT_CHANGE_TYPE -> {
                    val scene = extraData.getString("scene")
                    // State 0 is enter and 1 is exit; any other state gives null and no event.
                    val state = when (eventStateType) {
                        OSENSE_ENTER_STATE -> {
                            true
                        }
                        OSENSE_EXIT_STATE -> {
                            false
                        }
                        else -> {
                            null
                        }
                    }
                    LogUtil.info("OSensePublisher", "onEventSceneChangedInner: scene=$scene state=$state")
                    // Scene names are matched exactly; scenes other than Camera and Game produce
                    // no event.
                    val entranceEvent = when {
                        state == null -> null
                        scene == "Camera" -> {
                            OSenseCameraEvent(state)
                        }
                        scene == "Game" -> {
                            OSenseGameEvent(state)
                        }
                        else -> null
                    }

                    entranceEvent?.let {
                        postEvent(it)
                    }
                }
                else -> {
                    LogUtil.info(
                        "OSensePublisher",
                        "onEventSceneChangedInner: eventType=" +
                            "$eventType, Other types of registered events can be added here."
                    )
                }
            }
        } ?: LogUtil.info("OSensePublisher", "onEventSceneChangedInner: eventResult is null.")
    }

    private fun postEvent(event: AIEvent) {
        publishEvent(event)
        LogUtil.info("OSensePublisher", "postOSenseEvent: event=$event")
    }

    private fun registerCallback(
        osenseeEventCallback: OsenseEventCallback,
        eventConfig: EventConfig
    ): Int {
        // Stays -1 when the client throws RemoteException; other exceptions are not caught here
        // and propagate to onRegister.
        var registerResult = -1
        try {
            registerResult = oSenseClient
                .registerEventCallback(osenseeEventCallback, eventConfig)
            LogUtil.info(
                "OSensePublisher",
                ("registerEventCallback: registerResult=" +
                    registerResult + "  ") +
                    "eventConfig=" + eventConfig +
                    " mEventSet=" + eventConfig.eventSet.toString()
            )
        } catch (e: RemoteException) {
            LogUtil.error("OSensePublisher", "registerEventCallback: exception=$e")
        }
        return registerResult
    }
}
