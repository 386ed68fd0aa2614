package com.oplus.rensalia.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.text.Spanned
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garberex.appcompat.snackbar.COUISnackBar
import com.oplus.aiunit.waitFor
import com.oplus.rensalia.ui.R
import java.io.ByteArrayOutputStream
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The privacy policy page of the started program: its download link asks where to save the policy,
 * the text is written to the chosen document, and a snack bar says it was saved.
 */
@RunWith(RobolectricTestRunner::class)
class PersonalPrivacySaveTest {

    @After
    fun stop() = stopKoin()

    private fun View.descendants(): Sequence<View> =
        sequenceOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { g.getChildAt(it).descendants() } } ?: emptySequence())

    @Test
    fun savingThePolicyWritesItAndShowsTheSavedBar() {
        val activity = Robolectric.buildActivity(PersonalPrivacyActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val link = activity.policyView!!.descendants().filterIsInstance<TextView>()
            .first { (it.text as? Spanned)?.getSpans(0, it.text.length, PrivacyDocumentSpan::class.java)?.isNotEmpty() == true }
        (link.text as Spanned).getSpans(0, link.text.length, PrivacyDocumentSpan::class.java).single().onClick(link)

        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        // The document the user picks, as the documents provider hands it to the program.
        val document = Uri.parse("content://com.example.documents/document/1")
        val written = ByteArrayOutputStream()
        shadowOf(activity.contentResolver).registerOutputStream(document, written)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(document))

        // The bar comes after a delay, so the clock moves while the test waits for it.
        assertTrue(waitFor(10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            activity.rootView.rootView.descendants().any { it is COUISnackBar }
        })
        assertTrue(written.toString().contains(activity.getString(R.string.rensalia_personal_privacy_link)))
        val bar = activity.rootView.rootView.descendants().filterIsInstance<COUISnackBar>().single()
        assertTrue(bar.descendants().filterIsInstance<TextView>().any { it.text == activity.getString(R.string.toast_save_finish) })
    }
}
