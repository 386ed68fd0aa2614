package com.oplus.aiunit.base.component

import android.content.ContentProvider
import android.content.Context

/**
 * A content provider that gives its subclasses the application context it is attached to.
 */
abstract class BaseContentProvider : ContentProvider() {

    fun getAppContext(): Context {
        val context = requireContext()
        return context.applicationContext ?: context
    }
}
