/*
 * Lets a caller give a download UI controller its lifecycle owner and context; both may be null.
 */
package com.oplus.rensalia.settings.common

import android.content.Context
import androidx.lifecycle.LifecycleOwner

interface IDownloadUIController {
    fun setUIContext(lifecycleOwner: LifecycleOwner?, context: Context?)
    fun setCurrentOwner(lifecycleOwner: LifecycleOwner?)
}
