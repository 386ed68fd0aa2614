package com.oplus.aiunit.settings.module

import android.content.Intent
import com.oplus.aiunit.waitFor
import com.oplus.rensalia.base.compat.SwitchCompat
import com.oplus.rensalia.dratelin.EventScheduler
import com.oplus.rensalia.dratelin.data.EventId
import com.oplus.rensalia.dratelin.recordOnBus
import com.oplus.rensalia.settings.PrivacyTransparentActivity
import dratelin.event.AppSwitchEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The UI module of the started program (App from the manifest) watches app switches: while consent
 * is pending, an app brought up with an "update" activity gets the privacy alert, once a day.
 */
@RunWith(RobolectricTestRunner::class)
class UIModuleApplicationTest {

    @After
    fun stop() = stopKoin()

    @Test
    fun updateActivitySwitchOffersThePrivacyAlertOnceADay() {
        SwitchCompat.getSettingsStore().putBoolean("ai::settings::user_privacy_agreed", false)
        val scheduler: EventScheduler = GlobalContext.get().get()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        fun switchToUpdateActivity() = scheduler.dispatchEvent(AppSwitchEvent().apply {
            activityFront = true
            activityTags = arrayListOf("update")
            appPackage = "com.example.app"
        })
        val started = mutableListOf<Intent>()
        fun collect() = generateSequence { app.nextStartedActivity }.forEach { started += it }

        switchToUpdateActivity()
        waitFor { collect(); started.isNotEmpty() }
        // The bus hands each event to its subscribers in turn; the recorder sees when it was handed on.
        val recorder = recordOnBus(EventId.APP_SWITCH)
        switchToUpdateActivity()
        waitFor { recorder.events.isNotEmpty() }
        Thread.sleep(200)
        collect()

        assertEquals(1, started.size)
        assertEquals(PrivacyTransparentActivity::class.java.name, started[0].component?.className)
        val data = started[0].getBundleExtra("ai::key::activity_intent_data")!!
        assertEquals("com.example.app", data.getString("package::package_name"))
        assertEquals("app_switch", data.getString("package::scene_name"))
    }
}
