package com.oplus.rensalia.settings

import android.app.Activity
import android.app.Application
import android.text.style.ClickableSpan
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The privacy statement's link, as the privacy dialogs show it, opens the privacy policy page. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PrivacyLinkTest {

    @Test
    fun tappingTheStatementsLinkOpensThePolicy() {
        val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
        val text = buildPrivacyLinkText(screen, null)

        text.getSpans(0, text.length, ClickableSpan::class.java).single().onClick(TextView(screen))

        assertEquals(PersonalPrivacyActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
    }
}
