/*
 * Reports back whether the user agreed to the privacy terms.
 */
package com.oplus.rensalia.settings.common

interface PrivacyCallBack {
    fun onPrivacyAgreed(agreed: Boolean)
}
