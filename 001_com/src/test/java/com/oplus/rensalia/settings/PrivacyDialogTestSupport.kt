package com.oplus.rensalia.settings

import android.text.Spanned
import android.text.TextPaint
import android.widget.TextView
import app.text.LinkSpan
import com.oplus.rensalia.ui.R
import org.robolectric.shadows.ShadowDialog

/** The policy link in the privacy dialog shown now. */
fun dialogLink(): TextView = ShadowDialog.getLatestDialog().findViewById(R.id.txt_link)!!

/** The colour that the link's LinkSpan draws it in. */
fun drawnLinkColour(link: TextView): Int {
    val text = link.text as Spanned
    return TextPaint().also { text.getSpans(0, text.length, LinkSpan::class.java).single().updateDrawState(it) }.color
}
