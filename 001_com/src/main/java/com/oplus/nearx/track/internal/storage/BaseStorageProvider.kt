/*
 * Sets AppContextProvider.context once, when the provider is created, preferring the application
 * context over the provider's own context, and skips this if it is already initialized.
 */
package com.oplus.nearx.track.internal.storage

import android.content.ContentProvider
import com.oplus.nearx.track.internal.common.content.AppContextProvider

/**
 * 提供AppContext的BaseContentProvider
 *
 */
internal abstract class BaseStorageProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        context?.let {
            if (!AppContextProvider.isInitialized()) {
                AppContextProvider.context = if (it.applicationContext != null) it.applicationContext else it
            }
        }

        return true
    }
}
