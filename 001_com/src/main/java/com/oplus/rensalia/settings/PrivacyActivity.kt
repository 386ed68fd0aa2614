package com.oplus.rensalia.settings

/**
 * The privacy policy opened from the AI service platform settings.
 */
class PrivacyActivity : PersonalPrivacyActivity()
