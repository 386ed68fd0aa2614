/*
 * Builds a DialogInfo for an activity from caller-supplied arguments.
 */
package com.oplus.rensalia.base.ui.util

import androidx.activity.ComponentActivity

fun interface DialogFactory {
    fun create(activity: ComponentActivity, vararg args: Any?): DialogInfo
}
