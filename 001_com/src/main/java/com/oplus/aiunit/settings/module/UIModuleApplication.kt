/*
 * At app creation, registers a SettingsProcessor with AIDelegate and subscribes an event observer
 * to the injected EventScheduler. In the main process the observer handles app switch, bind, start
 * and init events. A foreground switch tagged "update", or an allowed bind, can show the privacy
 * alert and then dispatch an UpdateEvent. Both paths share one stored timestamp that limits them
 * to once per DAY_MILLIS. Start and init events create or delete a remind, depending on the unit
 * queue.
 */
package com.oplus.aiunit.settings.module

import android.app.Application
import android.content.Context
import android.os.Bundle
import app.event.AIEvent
import com.oplus.rensalia.base.AppModule
import com.oplus.rensalia.base.AppStatusOwner
import com.oplus.rensalia.base.compat.SwitchCompat
import com.oplus.rensalia.base.store.CommonUnitStore
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.ProcessUtil
import com.oplus.rensalia.base.utils.UnitTool
import com.oplus.aiunit.configuration.IUnitConfigManager
import com.oplus.rensalia.delegate.AIDelegate
import com.oplus.rensalia.delegate.PrivacyListener
import com.oplus.rensalia.settings.remind.RemindUtil
import com.oplus.rensalia.settings.showUserPrivacyAlert
import com.oplus.rensalia.dratelin.EventScheduler
import com.oplus.rensalia.dratelin.EventSubscriber
import com.oplus.rensalia.dratelin.data.EventId
import com.oplus.stdid.sdk.StdIDSDK
import org.koin.core.component.inject
import dratelin.event.AppBindEvent
import dratelin.event.AppSwitchEvent
import dratelin.event.UpdateEvent

class UIModuleApplication : AppModule {

    /**
     * These fields use Koin's inject delegate, which resolves each value on first access rather
     * than at construction.
     */
    private val context: Context by inject()
    private val drateLin: EventScheduler by inject()
    private val unitConfigManager: IUnitConfigManager by inject()

    override fun onAppCreate(application: Application) {
        LogUtil.info(TAG, "onAppCreate init end")
        // unitProcessor
        val settingsProcessor = SettingsProcessor(context)
        AIDelegate.addProcessor(settingsProcessor)
        // systemEvent
        drateLin.registerSubscriber(eventObserver)
    }

    /**
     * Outside the main process the observer subscribes to no events, so none of the handling below
     * runs there.
     */
    private val eventObserver: EventSubscriber = object : EventSubscriber {
        override fun observable(): Array<EventId> {
            return if (ProcessUtil.isMainProcess()) {
                arrayOf(EventId.APP_SWITCH, EventId.APP_BIND, EventId.APP_START, EventId.APP_INIT)
            } else {
                emptyArray()
            }
        }

        override fun onEvents(events: List<AIEvent>) {
            // Only the first event of a batch is examined, and an empty batch is ignored.
            val event = events.firstOrNull() ?: return
            // the privacy alert is offered at most once a day
            if (event is AppSwitchEvent && event.activityFront && event.activityTags?.contains("update") == true) {
                val currentTime = System.currentTimeMillis()
                // With no stored time the default 0 is used, so the first check passes because
                // currentTime - 0 is far above 86,400,000.
                if (currentTime - CommonUnitStore.commonRW.getLong("service_show_privacy_time", 0L) >= DAY_MILLIS) {
                    // If the throttle check fails, the event falls through; an AppSwitchEvent can
                    // then match only the start/init check further down, by its eventId.
                    showAndUpdateWithAppEvent(this@UIModuleApplication, event)
                    return
                }
            }
            // Every AppBindEvent that passes the time check returns at the end of this block,
            // whether or not the alert is shown.
            if (event is AppBindEvent && (System.currentTimeMillis() - CommonUnitStore.commonRW.getLong("service_show_privacy_time", 0L) >= DAY_MILLIS)) {
                // Continues only when an update config exists and appBindEnable is true; a null
                // flag counts as false.
                CommonUnitStore.getUpdateConfig(context)?.takeIf { it.appBindEnable ?: false }
                    ?.apply {
                        // Looks up the whitelist entry for bindAction as a string and checks
                        // whether it contains bindExtra as a substring; a null at any step skips
                        // the alert.
                        whiteAppUnits?.get(event.bindAction)?.asString?.contains(event.bindExtra)?.apply {
                            if (this) {
                                showAndUpdateWithAppEvent(this@UIModuleApplication, event)
                            }
                        }
                    }
                return
            }
            if ((event.eventId == EventId.APP_START || event.eventId == EventId.APP_INIT)) {
                // Remind handling runs only when AppStatusOwner reports domestic and the LLM check
                // with a null argument is true.
                if (AppStatusOwner.isDomestic() && unitConfigManager.isLLMEnable(null)) {
                    // Failures inside the remind logic are logged and not rethrown.
                    kotlin.runCatching {
                        if (!RemindUtil.isAlreadyRemind()) {
                            // A remind is created only while the unit queue is busy and is then
                            // marked done, so it is not created again.
                            if (!UnitTool.isUnitQueueIdle()) {
                                LogUtil.info(TAG, "initCheckAndSetRemind")
                                // sdk初始化
                                StdIDSDK.init(context)
                                RemindUtil.setRemindForRensaLia(context)
                                RemindUtil.setAlreadyRemind()
                            }
                        } else {
                            // After a remind has been created, an idle unit queue causes it to be
                            // deleted.
                            val needDelete = UnitTool.isUnitQueueIdle()
                            if (needDelete) {
                                LogUtil.debug(TAG, "alreadyRemind and queue is needDelete:needDelete")
                                RemindUtil.deleteRemind(context)
                            }
                        }
                    }.onFailure {
                        LogUtil.error(TAG, "initCheckAndSetRemind fail. " + it.message)
                    }
                }
            }
        }
    }

    companion object {
        private const val TAG = "AISysModuleApplication"

        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms.
         */
        private const val DAY_MILLIS = 24 * 60 * 60 * 1000L

        private fun showAndUpdateWithAppEvent(application: UIModuleApplication, event: AIEvent) {
            // When no agreement is pending, the event is dispatched at once; otherwise dispatch
            // waits for the alert's listener.
            val needShowPrivacyAlert = SwitchCompat.isPrivacyAgreementPending()
            LogUtil.info(TAG, "showAndUpdateWithAppEvent $event need = $needShowPrivacyAlert")
            if (needShowPrivacyAlert) {
                // The alert is labelled with the app package and "app_switch", the bind action and
                // "app_bind", or this app's own package and "default".
                val (packageName, sceneName) = when (event) {
                    is AppSwitchEvent -> Pair(event.appPackage, "app_switch")
                    is AppBindEvent -> Pair(event.bindAction, "app_bind")
                    else -> Pair(application.context.packageName, "default")
                }
                showUserPrivacyAlert(application.context, object : PrivacyListener {
                    // The agreed flag is ignored, so the event is dispatched whether the user
                    // agrees or declines.
                    override fun onPrivacyAgreed(agreed: Boolean) {
                        dispatchToDrateLin(application, event)
                    }
                }, packageName, sceneName)
            } else {
                dispatchToDrateLin(application, event)
            }
            // The timestamp is written on every call, even when no alert was shown, so the
            // once-a-day limit covers both paths.
            CommonUnitStore.commonRW.putLong("service_show_privacy_time", System.currentTimeMillis())
        }

        private fun dispatchToDrateLin(application: UIModuleApplication, event: AIEvent) {
            // The UpdateEvent keeps the source event's id and carries the source event in appEvent
            // or bindEvent, depending on its type.
            application.drateLin.dispatchEvent(UpdateEvent(event.eventId, null).apply {
                if (event is AppSwitchEvent) {
                    appEvent = event
                } else if (event is AppBindEvent) {
                    bindEvent = event
                }
            })
        }
    }
}
