/*
 * Single-method callback that receives a boolean agreement result.
 */
package com.oplus.rensalia.delegate

interface PrivacyListener{
    fun onPrivacyAgreed(agreed:Boolean)
}
