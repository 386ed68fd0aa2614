/*
 * One entry of a policy section; with the defaults it is a plain, non-bold body.
 */
package com.oplus.rensalia.settings.common

data class SectionBody (
    val isBody: Boolean = true,
    val isBodyBold: Boolean = false,
    val content: CharSequence? = null,
    val jumpBody: SectionJumpBody? = null,
    val alignRight: Boolean = false
)
