/*
 * Pack with an empty Bundle that carries a PrivacyListener for callbacks.
 */
package com.oplus.rensalia.delegate

import android.os.Bundle

data class PrivacyPack(val listener: PrivacyListener) : Pack(Bundle())
