package com.oplus.rensalia.settings

/**
 * The personal privacy policy opened from the privacy alert, in its own task.
 */
class PersonalUserPrivacyActivity : PersonalPrivacyActivity()
