/*
 * Drives privacy consent three ways and checks the agreed flag in the settings store. The first
 * test delegates a show_privacy_alert stamp and follows the started PrivacyTransparentActivity to
 * its dialog's policy link. The other two tests host UserPrivacyFragment in a FragmentActivity
 * with an IAICallback stub that collects every callback Bundle in answers, then agree or decline
 * through the dialog. The main looper is idled after each UI step, so posted work has run before
 * the assertions.
 */
package com.oplus.rensalia.settings

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.MotionEvent
import androidx.fragment.app.FragmentActivity
import com.oplus.aiunit.settings.UserPrivacyFragment
import com.oplus.aiunit.toolkits.IAICallback
import com.oplus.rensalia.base.compat.SwitchCompat
import com.oplus.rensalia.delegate.AIDelegate
import com.oplus.rensalia.delegate.PrivacyListener
import com.oplus.rensalia.delegate.PrivacyPack
import com.oplus.rensalia.delegate.Stamp
import com.oplus.rensalia.settings.widget.CustomProgressButton
import com.oplus.rensalia.ui.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Privacy consent asked for a calling app through the started program's UI processor (App from the
 * manifest) or the privacy fragment the caller hosts: the privacy window opens over the caller, its
 * link opens the policy, and the user's answer is stored.
 */
@RunWith(RobolectricTestRunner::class)
class PrivacyConsentTest {

    @After
    fun stop() = stopKoin()

    @Test
    fun privacyAlertForACallerOpensTheWindowWhoseLinkOpensThePolicy() {
        // The listener ignores the answer; this test checks only the started activity and the
        // policy link.
        val pack = PrivacyPack(object : PrivacyListener {
            override fun onPrivacyAgreed(agreed: Boolean) {}
        })
        // The caller's package and scene go into the pack's data; the asserts below expect them
        // copied unchanged into the activity intent's data extra.
        pack.data.putString("package::package_name", "com.example.caller")
        pack.data.putString("package::scene_name", "download")
        AIDelegate.delegate(pack, Stamp("test", "ai::processor::ui", "ai::event::show_privacy_alert"))

        // The start is recorded on the application, so the delegate launches the window without an
        // activity of its own.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(PrivacyTransparentActivity::class.java.name, started.component?.className)
        val data = started.getBundleExtra("ai::key::activity_intent_data")!!
        assertEquals("com.example.caller", data.getString("package::package_name"))
        assertEquals("download", data.getString("package::scene_name"))
        // Built from the intent that was started, so the window sees the same extras; setup takes
        // it to the resumed state.
        val window = Robolectric.buildActivity(PrivacyTransparentActivity::class.java, started).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        // dialogLink reads the latest dialog, so the window must already be showing it; the single
        // ClickableSpan is clicked directly.
        val link = dialogLink()
        (link.text as Spanned).getSpans(0, link.text.length, ClickableSpan::class.java).single().onClick(link)

        val policy = shadowOf(window).nextStartedActivity
        assertEquals(PersonalUserPrivacyActivity::class.java.name, policy.component?.className)
        // The flag is tested with a bitwise and, since other flags may be set as well.
        assertTrue(policy.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        // Opening the policy alone must not record consent.
        assertFalse(agreedFlag())
    }

    /**
     * A store without the key counts as not agreed.
     */
    private fun agreedFlag() = SwitchCompat.getSettingsStore().getBoolean("ai::settings::user_privacy_agreed", false)

    /** The agree button acts on a tap released inside it. */
    private fun tapAgree() {
        val agree = ShadowDialog.getLatestDialog().findViewById<CustomProgressButton>(R.id.btn_privacy_confirm)!!
        // The centre in the button's own coordinates, so both events land inside it.
        val (x, y) = agree.width / 2f to agree.height / 2f
        // Down then up at the same point form the released tap; the idle afterwards lets the
        // button's response run.
        agree.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        agree.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Every Bundle the fragment sends, in arrival order; JUnit makes a new instance per test, so
     * each test starts with an empty list.
     */
    private val answers = mutableListOf<Bundle>()

    /** A calling app's activity hosting the privacy fragment with its IAICallback, as the caller's SDK adds it. */
    private fun hostPrivacyFragment(): FragmentActivity {
        // Extending Stub makes the callback a Binder, so putBinder can place it in the fragment's
        // arguments.
        val callback = object : IAICallback.Stub() {
            override fun onCall(bundle: Bundle) {
                answers.add(bundle)
            }
        }
        val controller = Robolectric.buildActivity(FragmentActivity::class.java)
        // The theme is set before setup creates the activity, so views inflated afterwards use it.
        controller.get().setTheme(R.style.Theme_COUI_Main)
        val fragment = UserPrivacyFragment().apply {
            arguments = Bundle().apply {
                putBinder("ai::key::ai_callback", callback)
                putString("package::package_name", "com.example.caller")
            }
        }
        // commitNow adds the fragment at once; the idle after it runs whatever the fragment posted
        // before its dialog is read.
        controller.setup().get().supportFragmentManager.beginTransaction().add(fragment, "privacy").commitNow()
        shadowOf(Looper.getMainLooper()).idle()
        return controller.get()
    }

    /** The caller's answers: the switch status, and the window shown (1) then closed (0). */
    private fun switchStatus() = answers.single { it.getInt("ai::key::settings_callback_type", -1) == 0 }
        .getInt("ai::key::settings_status", -1)

    /**
     * A missing ui status reads as 0, because getInt without a default returns 0; for example [1,
     * 0] means shown, then closed.
     */
    private fun uiStatuses() = answers.filter { it.getInt("ai::key::settings_callback_type") == 1 }
        .map { it.getInt("ai::key::settings_ui_status") }

    @Test
    fun aCallerHostingThePrivacyFragmentHearsItsAgreement() {
        // Starting from not agreed makes the agreement show up as a change.
        SwitchCompat.getSettingsStore().putBoolean("ai::settings::user_privacy_agreed", false)
        val activity = hostPrivacyFragment()
        // The privacy policy link is drawn in the theme's opaque link colour.
        assertEquals(255, Color.alpha(drawnLinkColour(dialogLink())))

        tapAgree()

        assertTrue(agreedFlag())
        assertEquals(1, switchStatus())
        assertEquals(listOf(1, 0), uiStatuses())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aCallerThatDeclinesHearsItAndDownloadsStayRefused() {
        // Starting from agreed makes the decline show up as a cleared flag.
        SwitchCompat.getSettingsStore().putBoolean("ai::settings::user_privacy_agreed", true)
        val activity = hostPrivacyFragment()

        // The exit text is clicked directly, unlike the agree button, which gets a touch sequence.
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.txt_privacy_exit)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(false, agreedFlag())
        assertEquals(0, switchStatus())
        assertEquals(listOf(1, 0), uiStatuses())
        assertTrue(activity.isFinishing)
        // The download manager asks for consent again instead of downloading.
        assertTrue(SwitchCompat.isPrivacyAgreementPending())
    }
}
