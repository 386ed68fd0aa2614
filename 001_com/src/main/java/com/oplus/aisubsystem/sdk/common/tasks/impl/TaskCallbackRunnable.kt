/*
 * A runnable that picks one of four actions by kind and casts its two untyped arguments to the
 * types that action needs. An argument of the wrong type throws ClassCastException when the
 * runnable runs, not when it is constructed.
 */
package com.oplus.aisubsystem.sdk.common.tasks.impl

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.ixsalin.cryptography.security.keystore.CryptoKeyStore
import com.garberex.appcompat.scrollview.COUIScrollView
import com.google.android.material.appbar.AppBarLayout
import com.oplus.aisubsystem.sdk.common.tasks.Task
import com.oplus.rensalia.settings.PersonalPrivacyActivity

/**
 * 根据[kind]执行对应的回调
 */
class TaskCallbackRunnable(val firstArg: Any,
        val secondArg: Any,
        val kind: Int)
        : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                OnExceptionPendingResult.notifyException(firstArg as Task<Any?>,
                    secondArg as OnExceptionPendingResult<Any?>)
            }
            
            1 -> {
                // Example: an app bar measured at 168 px gives the scroll view a top margin of
                // 168, so the scroll view starts below the bar; measuredHeight is 0 before the bar
                // has been measured.
                val height = (firstArg as AppBarLayout).measuredHeight
                val scrollView = (secondArg as COUIScrollView)
                val layoutParams = scrollView.layoutParams as ViewGroup.MarginLayoutParams
                layoutParams.topMargin = height
                scrollView.layoutParams = layoutParams
            }
            
            2 -> {
                (firstArg as PersonalPrivacyActivity).lastScrollY = (secondArg as View).width
            }
            
            else -> {
                // Any kind other than 0, 1 or 2 lands here, negative values included; the Context
                // comes from the second argument and the string from the first.
                CryptoKeyStore.b(secondArg as Context, firstArg as String)
            }
        }
    }
}
