/*
 * Wraps android.util.Log with a shared tag prefix, a minimum level and an optional thread-name
 * prefix, all kept in companion-object state. init derives sLevel, sDebugThread and
 * sDebugPrivateLog from isDebuggable: VERBOSE with thread names when true, INFO without them when
 * false. registerLogSwitchObserver watches the "log_switch_type" system setting. Each change
 * re-reads a boolean system property through oppoRefreshLogSwitch and reruns init, so the level
 * can change while the app runs. formatJson is a separate helper for pretty-printing JSON text.
 */
package com.oplus.scanengine.common.utils

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.provider.Settings
import android.util.Log
import java.lang.reflect.Method
import org.json.JSONArray
import org.json.JSONObject

class LogUtils {

    companion object {

        private const val HEAD = "QBarScanEngine."

        /**
         * Starts true, so the level is VERBOSE until the first refresh; assigning it directly
         * leaves sLevel and the flags unchanged until init runs again.
         */
        var isDebuggable: Boolean = true

        var sDebugToast = false
        private var sDebugThread = false
        private var sDebugPrivateLog = false
        private var sLevel = Log.DEBUG

        /**
         * Companion initialisers run in textual order, so init sees the declared field values
         * above when the class loads.
         */
        init {
            init()
        }

        private fun isAssertPanicLog(): Boolean {
            return getPropValue("persist.sys.assert.panic")
        }

        private fun init() {
            if (isDebuggable) {
                sLevel = Log.VERBOSE
                sDebugThread = true
                sDebugPrivateLog = true
            } else {
                sLevel = Log.INFO
                sDebugThread = false
                sDebugPrivateLog = false
            }
        }

        /**
         * If the property read fails, isDebuggable becomes false, which drops the level to INFO
         * with no thread names.
         */
        internal fun oppoRefreshLogSwitch() {
            isDebuggable = isAssertPanicLog()
            Log.w("LogUtils", "oppoRefreshLogSwitch sDebuggable : $isDebuggable")
            init()
        }

        fun registerLogSwitchObserver(context: Context) {
            // The no-argument Handler binds to the calling thread's Looper, so registration must
            // happen on a thread that has one, and onChange is delivered there.
            val handler = Handler()
            val contentObserver: ContentObserver =
                object : ContentObserver(handler) {
                    override fun onChange(selfChange: Boolean) {
                        oppoRefreshLogSwitch()
                    }
                }
            context.contentResolver.registerContentObserver(
                Settings.System.getUriFor("log_switch_type"), true, contentObserver
            )
        }

        private fun getPropValue(propKey: String): Boolean {
            var result = false
            try {
                // SystemProperties is reached by reflection; any failure to find or call it is
                // logged, and the result stays false.
                val aClass = Class.forName("android.os.SystemProperties")
                val get: Method = aClass.getDeclaredMethod(
                    "getBoolean", String::class.java, Boolean::class.javaPrimitiveType
                )
                // A null receiver is used because getBoolean is static; false is the default when
                // the property is unset.
                val value = get.invoke(null, propKey, false)
                if (value != null) {
                    result = value as Boolean
                }
            } catch (ex: Exception) {
                Log.e(HEAD, "isAssertPanic(): ", ex)
            }
            return result
        }

        /**
         * Indents by 4 spaces only when the text starts with { or [; other text, or text that
         * fails to parse, comes back unchanged, e.g. "[1,2]" becomes a bracketed list with each
         * element on its own line.
         */
        fun formatJson(json: String): String {
            return try {
                when {
                    json.startsWith("{") -> {
                        val jsonObject = JSONObject(json)
                        jsonObject.toString(4)
                    }

                    json.startsWith("[") -> {
                        val jsonArray = JSONArray(json)
                        jsonArray.toString(4)
                    }

                    else -> json
                }
            } catch (e: Exception) {
                json
            }
        }

        fun d(tag: String, message: String?) {
            // sLevel is only ever VERBOSE or INFO, so d and v emit only in debuggable mode, while
            // i, w and e emit in both.
            if (sLevel <= Log.DEBUG) {
                if (sDebugThread) {
                    // With the thread prefix, a null message prints as "null"; without it, a null
                    // message is dropped.
                    Log.d(HEAD + tag, "(" + Thread.currentThread().name + ")" + message)
                } else if (null != message) {
                    Log.d(HEAD + tag, message)
                }
            }
        }

        fun debug(tag: String, message: String) {
            // Checks isDebuggable directly rather than sLevel, so it follows the flag as soon as
            // the flag is assigned.
            if (isDebuggable) {
                Log.d(
                    HEAD + tag,
                    if (sDebugThread) "(${Thread.currentThread().name})$message" else message
                )
            }
        }

        fun e(tag: String, message: String?) {
            if (sLevel <= Log.ERROR) {
                if (sDebugThread) {
                    Log.e(HEAD + tag, "(" + Thread.currentThread().name + ")" + message)
                } else if (null != message) {
                    Log.e(HEAD + tag, message)
                }
            }
        }

        fun e(tag: String, message: String, tr: Throwable) {
            if (sLevel <= Log.ERROR) {
                Log.e(
                    HEAD + tag,
                    if (sDebugThread) "(${Thread.currentThread().name})$message" else message,
                    tr
                )
            }
        }

        fun i(tag: String, message: String) {
            if (sLevel <= Log.INFO) {
                Log.i(
                    HEAD + tag,
                    if (sDebugThread) "(${Thread.currentThread().name})$message" else message
                )
            }
        }

        fun v(tag: String, message: String) {
            if (sLevel <= Log.VERBOSE) {
                Log.v(
                    HEAD + tag,
                    if (sDebugThread) "(" + Thread.currentThread().name + ")" + message else message
                )
            }
        }

        fun w(tag: String, message: String?) {
            if (sLevel <= Log.WARN) {
                if (sDebugThread) {
                    Log.w(HEAD + tag, "(" + Thread.currentThread().name + ")" + message)
                } else if (null != message) {
                    Log.w(HEAD + tag, message)
                }
            }
        }

        fun d(tag: String, message: String, throwable: Throwable) {
            if (sLevel <= Log.DEBUG) {
                Log.d(
                    HEAD + tag,
                    if (sDebugThread) "(${Thread.currentThread().name})$message" else message,
                    throwable
                )
            }
        }

    }

}
