/*
 * Drives LoginActivity through Robolectric as a client app opens it: a Bundle under
 * ai::key::activity_intent_data names the authorize call. The first test agrees to privacy and
 * hands in an IAICallback binder. It then checks three things: the callback hears status 1, the
 * activity finishes, and the provider's authorize status moves from 0 to 1. The second test leaves
 * privacy unagreed and checks that the policy link the dialog draws is fully opaque. Koin is
 * stopped after each test.
 */
package com.oplus.aiunit.account

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Looper
import com.oplus.aiunit.callProvider
import com.oplus.aiunit.grantSafePermission
import com.oplus.aiunit.toolkits.IAICallback
import com.oplus.aiunit.waitFor
import com.oplus.rensalia.base.compat.SwitchCompat
import com.oplus.rensalia.settings.dialogLink
import com.oplus.rensalia.settings.drawnLinkColour
import java.util.concurrent.LinkedBlockingQueue
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A client app opens the login screen of the started program (App from the manifest) to authorize,
 * and asks the program's provider for its authorize status before and after the sign-in.
 */
@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    @After
    fun stop() = stopKoin()

    /**
     * Asks the provider as another app would; -1 comes back only when the answer carries no status
     * key, so it cannot be taken for 0 or 1.
     */
    private fun authorizeStatus() = callProvider("common_call", "ai::key::method_call" to "ai::value::get_authorize_status")!!
        .getInt("ai::key::authorize_status", -1)

    @Test
    fun authorizeIntentSignsInAndAnswersTheCallersCallback() {
        grantSafePermission()
        // The agreement is stored before the activity starts, so the flow reaches sign-in instead
        // of the privacy dialog that the second test shows.
        SwitchCompat.getSettingsStore().putBoolean("ai::settings::user_privacy_agreed", true)
        assertEquals(0, authorizeStatus())

        // A blocking queue, because onCall may arrive on a binder or background thread rather than
        // the test's own.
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
        // waitFor runs the main looper while it waits, so the activity's posted steps can complete
        // and reach the callback within 10 s.
        assertTrue(waitFor(10) { results.isNotEmpty() })

        assertEquals(1, results.single().getInt("ai::key::authorize_status"))
        assertTrue(activity.isFinishing)
        assertEquals(1, authorizeStatus())
    }

    @Test
    fun withPrivacyPendingTheDialogDrawsItsPolicyLinkInTheLinkColour() {
        // Unagreed privacy makes the activity show its dialog, whose policy link is checked below.
        SwitchCompat.getSettingsStore().putBoolean("ai::settings::user_privacy_agreed", false)
        val data = Bundle().apply { putString("ai::key::method_call", "ai::value::authorize") }
        val intent = Intent(RuntimeEnvironment.getApplication(), LoginActivity::class.java)
            .putExtra("ai::key::activity_intent_data", data)

        Robolectric.buildActivity(LoginActivity::class.java, intent).setup()
        // Idling the main looper runs what setup posted, so the dialog is drawn before its link is
        // read.
        shadowOf(Looper.getMainLooper()).idle()

        // An alpha of 255 means the link's colour is drawn fully opaque, not faded.
        assertEquals(255, Color.alpha(drawnLinkColour(dialogLink())))
    }
}
