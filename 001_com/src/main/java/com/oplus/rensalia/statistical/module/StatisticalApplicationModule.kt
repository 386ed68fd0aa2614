/*
 * Implements AppModule with an onAppCreate hook that does nothing and a getKoin that only defers
 * to the interface default.
 */
package com.oplus.rensalia.statistical.module

import android.app.Application
import com.oplus.rensalia.base.AppModule
import org.koin.core.Koin

class StatisticalApplicationModule : AppModule {
    override fun onAppCreate(application: Application) {
        // do nothing
    }

    override fun getKoin(): Koin {
        return super.getKoin()
    }

    companion object
}
