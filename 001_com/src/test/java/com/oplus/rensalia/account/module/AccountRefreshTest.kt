package com.oplus.rensalia.account.module

import com.oplus.okvrw.OKVRW
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

/** After the program's start (App from the manifest), the account module refreshes the sign-in once. */
@RunWith(RobolectricTestRunner::class)
class AccountRefreshTest {

    @After
    fun stop() = stopKoin()

    @Test
    fun signInIsRefreshedOnceAfterStart() {
        val common = OKVRW.getRW("common")
        // The refresh is posted a second after the start; not signed in, it asks for a sign-in.
        val until = System.currentTimeMillis() + 15_000
        while (!common.getBoolean("already_refresh_account", false) && System.currentTimeMillis() < until) {
            Thread.sleep(50)
        }

        assertTrue(common.getBoolean("already_refresh_account", false))
    }
}
