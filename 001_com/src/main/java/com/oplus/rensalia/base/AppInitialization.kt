/*
 * Base for per-process startup hooks; overrides of attachBaseContext must call super so app gets
 * set.
 */
package com.oplus.rensalia.base

import android.app.Application
import android.content.Context

import androidx.annotation.Keep

@Keep
abstract class AppInitialization {
    lateinit var app: Application
    open fun attachBaseContext(base: Context?, application: Application) {
        app = application
    }
    open fun onCreate(application: Application) {}
}
