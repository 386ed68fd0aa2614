package com.oplus.rensalia.account.module

import com.oplus.aiunit.waitFor
import com.oplus.okvrw.OKVRW
import com.oplus.rensalia.dratelin.EventScheduler
import dratelin.event.ScheduleEvent
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner

/**
 * After the program's start (App from the manifest), the account module refreshes the sign-in, and
 * again a minute after a schedule job.
 */
@RunWith(RobolectricTestRunner::class)
class AccountRefreshTest {

    @After
    fun stop() = stopKoin()

    private val common = OKVRW.getRW("common")

    private fun refreshedWithin(seconds: Int) = waitFor(seconds) { common.getBoolean("already_refresh_account", false) }

    @Test
    fun signInIsRefreshedAfterStartAndAMinuteAfterAScheduleJob() {
        // The refresh is posted a second after the start; not signed in, it asks for a sign-in.
        assertTrue(refreshedWithin(15))

        // Cleared, so the next refresh asks again; a schedule job posts it with a minute's delay.
        common.putBoolean("already_refresh_account", false)
        KoinJavaComponent.getKoin().get<EventScheduler>().dispatchEvent(ScheduleEvent(1))
        assertFalse(refreshedWithin(50))
        assertTrue(refreshedWithin(20))
    }
}
