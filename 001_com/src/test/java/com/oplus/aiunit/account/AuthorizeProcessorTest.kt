package com.oplus.aiunit.account

import android.os.Bundle
import app.account.AccountCallback
import app.account.AccountService
import com.oplus.rensalia.delegate.AIDelegate
import com.oplus.rensalia.delegate.AccountPack
import com.oplus.rensalia.delegate.Pack
import com.oplus.rensalia.delegate.Stamp
import com.oplus.rensalia.third.account.data.AccountInfo
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** The account processor the program registers at its start, before and after a sign-in. */
@RunWith(RobolectricTestRunner::class)
class AuthorizeProcessorTest {

    @After
    fun stop() = stopKoin()

    private fun delegate(event: String) =
        AIDelegate.delegate(Pack(Bundle()), Stamp("test", "ai::processor::account", event))

    @Test
    fun authorizeStatusAndAccountFollowTheSignIn() {
        assertEquals(0, delegate("ai::value::get_authorize_status").data.getInt("ai::key::authorize_status", -1))

        val signedIn = CountDownLatch(1)
        GlobalContext.get().get<AccountService>().login(RuntimeEnvironment.getApplication(), false, object : AccountCallback {
            override fun onSuccess(data: AccountInfo) = signedIn.countDown()
            override fun onFailed(code: Int) = Unit
        })
        val until = System.currentTimeMillis() + 5000
        do {
            ShadowLooper.idleMainLooper()
        } while (!signedIn.await(20, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < until)

        assertEquals(1, delegate("ai::value::get_authorize_status").data.getInt("ai::key::authorize_status", -1))
        val account = delegate("ai::event::get_account") as AccountPack
        assertTrue(account.token.isNotEmpty() && account.ssoid.isNotEmpty())
    }
}
