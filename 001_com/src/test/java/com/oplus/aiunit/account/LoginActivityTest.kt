package com.oplus.aiunit.account

import android.content.Intent
import android.os.Bundle
import com.oplus.aiunit.toolkits.IAICallback
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** A client app opens the login screen of the started program (App from the manifest) to authorize. */
@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    @After
    fun stop() = stopKoin()

    @Test
    fun authorizeIntentSignsInAndAnswersTheCallersCallback() {
        val results = LinkedBlockingQueue<Bundle>()
        val data = Bundle().apply {
            putString("ai::key::method_call", "ai::value::authorize")
            putBinder("ai::key::ai_callback", object : IAICallback.Stub() {
                override fun onCall(bundle: Bundle) {
                    results.add(bundle)
                }
            })
        }
        val intent = Intent(RuntimeEnvironment.getApplication(), LoginActivity::class.java)
            .putExtra("ai::key::activity_intent_data", data)

        val activity = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        var result: Bundle? = null
        val until = System.currentTimeMillis() + 10_000
        while (result == null && System.currentTimeMillis() < until) {
            ShadowLooper.idleMainLooper()
            result = results.poll(20, TimeUnit.MILLISECONDS)
        }

        assertEquals(1, result!!.getInt("ai::key::authorize_status"))
        assertTrue(activity.isFinishing)
    }
}
