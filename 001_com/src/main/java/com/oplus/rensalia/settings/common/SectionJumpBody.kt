/*
 * Link data for a section entry; startIndex defaults to -1.
 */
package com.oplus.rensalia.settings.common

import android.net.Uri

data class SectionJumpBody (
    val link: String,
    val content: String,
    val uri: Uri,
    val startIndex: Int = -1
)
