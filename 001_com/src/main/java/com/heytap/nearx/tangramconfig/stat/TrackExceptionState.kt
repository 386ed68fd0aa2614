/*
 * Keeps one process-wide exception collector. The first registerExceptionCollector call builds the
 * instance, and its init creates an EventRecorder and attaches a processor. That processor picks
 * throwables by the class names in their stack frames and reports the given version as the module
 * version.
 */
package com.heytap.nearx.tangramconfig.stat

import android.content.Context
import app.track.EventRecorder
import com.google.common.math.e
import com.heytap.nearx.track.IExceptionProcess
import property.KvProperties

class TrackExceptionState private constructor(val context: Context, val version: String){

    companion object {
        @Volatile
        var instance: TrackExceptionState? = null

        fun registerExceptionCollector(context: Context, version: String) {
            // Double-checked locking with the volatile field makes construction happen once, and
            // later calls with another context or version are ignored.
            if (instance == null) {
                synchronized (TrackExceptionState::class) {
                    if (instance == null) {
                        instance = TrackExceptionState(context, version)
                    }
                }
            }
        }
    }

    init {
        EventRecorder().apply {
            // The field is set only while it is still null, and it stores the application context
            // rather than the passed one.
            if (e.g == null) {
                e.g = context.applicationContext
            }
            timestamp = 20246L
            attachProcessor(object : IExceptionProcess{
                // Only crashes whose stack passes through cloudconfig classes are collected
                override fun filter(t: Thread?, e: Throwable?): Boolean {
                    // A substring match on each frame's class name decides the result. A null
                    // throwable or null stack trace returns false.
                    e?.stackTrace?.forEach {
                        if(it.className.contains("cloudconfig")){
                            return true
                        }
                    }
                    return false
                }

                override fun getKvProperties(): KvProperties? {
                    return null
                }

                override fun getModuleVersion(): String {
                    return version
                }

            })
        }
    }
}
