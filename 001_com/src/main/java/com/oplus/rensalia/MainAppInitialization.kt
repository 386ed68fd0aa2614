/*
 * Drives main-process startup in two steps that must run in order. The attach step stores the
 * application and loads an optional OCR module, forwarding the attach to it. The create step then
 * forwards to that module and initializes DCS, the unit manager and the update manager.
 */
package com.oplus.rensalia

import android.app.Application
import android.content.Context

import androidx.annotation.Keep

import com.oplus.rensalia.base.AppInitFactory
import com.oplus.rensalia.base.AppInitialization
import com.oplus.rensalia.base.update.UpdateManager
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.dcs.DcsUtil
import com.oplus.aiunit.urt.core.UnitManager

@Keep
class MainAppInitialization : AppInitialization() {
    companion object {
        private const val TAG = "MainAppInitialization"
    }

    private var ocrModule: AppInitialization? = null

    override fun attachBaseContext(base: Context?, application: Application) {
        super.attachBaseContext(base, application)
        LogUtil.d(TAG, "attachBaseContext")
        ocrModule = AppInitFactory.getOcrServiceModule()
        LogUtil.i(TAG, "ocrModule is $ocrModule")
        ocrModule?.attachBaseContext(base, application)
    }

    override fun onCreate(application: Application) {
        super.onCreate(application)
        LogUtil.d(TAG, "onCreate")
        ocrModule?.onCreate(application)
        DcsUtil.init(application)
        // app is the lateinit field set by the base attachBaseContext, so this throws if attach
        // did not run first.
        UnitManager.getInstance(app).init()
        UpdateManager.getInstance().init(app)
    }
}
