/*
 * Swaps the Context held in an activity window's mContext field for the given one through
 * reflection. It returns true once the write completes, and it logs and returns false on any
 * exception.
 */
package com.oplus.orange.core.utils

import android.app.Activity
import android.content.Context
import android.util.Log

object ComponentUtil {
    private const val TAG = "ComponentUtil"

    @JvmStatic
    @Deprecated(message = "不需要调用，直接在attachBaseContext时替换插件Context")
    fun applyContextForActivity(activity: Activity, context: Context) : Boolean{
        try {
            val window = activity.window
            val mContextField = ReflectUtil.getField(window.javaClass, "mContext")
            // The final modifier is removed before the write, so that the write can change the
            // field.
            ReflectUtil.removeFieldFinalModifier(mContextField)
            //origin == mContext(origin)
            val origin = ReflectUtil.readField(mContextField, window)
            //replace to pluginContext
            ReflectUtil.writeField(mContextField, window, context)
            return true
        } catch (e: Exception) {
            // Every Exception ends up here, including a missing field, and the message names the
            // context that was tried.
            Log.e(TAG, "applyContextForActivity with $context failed. ${e.message}")
        }

        return false
    }
}
