package com.oplus.aiunit.toolkits

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import com.oplus.rensalia.dratelin.EventScheduler
import com.oplus.rensalia.dratelin.data.EventId
import com.oplus.rensalia.settings.common.UIController
import dratelin.event.UpdateEvent
import listener.CheckUpdateListener
import org.koin.java.KoinJavaComponent
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Settings state the settings screens read from the AI service.
 */
object AISettings {

    /**
     * Detect names of the on-device units this device offers in settings, for example
     * "aigc_call_summary".
     */
    @JvmStatic
    fun getSupportedUnits(context: Context): List<String> {
        return UIController.getLLMSettingsList()
    }

    /**
     * True once the user has agreed to the privacy terms, so no consent dialog is needed.
     */
    @JvmStatic
    fun isPrivacyAgreed(context: Context): Boolean {
        return !UIController.isNeedApplyPrivacy(context)
    }

    /**
     * Shows the privacy alert over the activity. The listener hears the answer (onSwitch 1 or 0)
     * and the alert showing (onUI 1) and closing (onUI 0); with configLoad the alert stays open
     * while the configuration loads after agreement.
     */
    @JvmStatic
    fun checkPrivacy(activity: ComponentActivity, listener: CheckUpdateListener, configLoad: Boolean) {
        UIController.checkPrivacy(activity, listener, configLoad)
    }

    private val checkingUpdate = AtomicBoolean(false)

    /**
     * True while an update check started through checkUpdate waits for its result.
     */
    @JvmStatic
    fun isCheckingUpdate(context: Context): Boolean {
        return checkingUpdate.get()
    }

    /**
     * Checks the unit configs for updates on behalf of the package named in extras: an
     * APP_CHECK_UPDATE event goes to the event scheduler. A finished check reports onSwitch(1), a
     * failed one onError with its code.
     */
    @JvmStatic
    fun checkUpdate(context: Context, listener: CheckUpdateListener, extras: Bundle) {
        checkingUpdate.set(true)
        val event = UpdateEvent(EventId.APP_CHECK_UPDATE, object : UpdateEvent.UpdateListener {
            override fun onSuccess(result: Long) {
                checkingUpdate.set(false)
                listener.onSwitch(1)
            }

            override fun onFail(code: Int) {
                checkingUpdate.set(false)
                listener.onError(code)
            }
        })
        event.appCaller = extras.getString("package::package_name") ?: context.packageName
        event.bundle = extras
        KoinJavaComponent.getKoin().get<EventScheduler>().dispatchEvent(event)
    }
}
