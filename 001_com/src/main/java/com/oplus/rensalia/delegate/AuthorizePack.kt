/*
 * Pack whose data is the given bundle, paired with an activity.
 */
package com.oplus.rensalia.delegate

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

data class AuthorizePack(val bundle: Bundle, val activity: AppCompatActivity) : Pack(bundle)
