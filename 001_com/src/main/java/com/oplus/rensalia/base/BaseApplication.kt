/*
 * Boots the app by starting Koin in attachBaseContext, recording whether this is the main or a
 * worker process, and loading only the Koin modules whose process type fits. It then fetches every
 * bound AppModule and calls onAppAttach in ascending priority order, logging how long each call
 * takes. onCreate repeats this for onAppCreate. Subclasses supply koinModules, which is read
 * during attachBaseContext.
 */
package com.oplus.rensalia.base

import android.app.Application
import android.content.Context
import com.oplus.rensalia.base.koin.BuildMode
import com.oplus.rensalia.base.koin.KoinModule
import com.oplus.rensalia.base.koin.ProcessType
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.ProcessUtil
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.module.Module
import org.koin.java.KoinJavaComponent.getKoin

abstract class BaseApplication : Application() {
    companion object {
        private const val TAG = "BaseApplication"
        /**
         * This is set in attachBaseContext, so calling getApplication before that throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var app: Application
        fun getApplication() = app
    }

    abstract val koinModules: ArrayList<KoinModule>

    /**
     * Both comparators sort by ascending priority, so priority 10 runs before the default 1000,
     * and sortedWith is stable, so ties keep the order Koin returned.
     */
    private class AttachOrderComparator : Comparator<AppModule> {
        override fun compare(o1: AppModule, o2: AppModule) = compareValues(o1.priority, o2.priority)
    }

    private class CreateOrderComparator : Comparator<AppModule> {
        override fun compare(o1: AppModule, o2: AppModule) = compareValues(o1.priority, o2.priority)
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)

        app = this

        startKoin {
            androidContext(this@BaseApplication)
            // Only the default process, which is named after the package, counts as main, and any
            // other process name is treated as a worker.
            val isMainProcess = getProcessName() == packageName
            val host = if (isMainProcess) {
                ProcessUtil.Host.MAIN
            } else {
                ProcessUtil.Host.WORKER
            }
            // The host is stored under the ProcessUtil class lock before any module list is
            // collected below.
            synchronized(ProcessUtil::class.java) {
                ProcessUtil.host = host
                LogUtil.debug("ProcessUtil", "set host to be $host")
            }
            modules(
                buildList<Module> {
                    for (module in koinModules) {
                        // dev-only modules are never loaded
                        if (module.getBuildType() == BuildMode.DEV) {
                            LogUtil.debug("KoinModuleFactory", "not dev mode, skip $module")
                            continue
                        }
                        // ALL modules load in every process, MAIN only in the main one and CHILD
                        // only in the others.
                        val load = when (module.getProcessType()) {
                            ProcessType.ALL -> true
                            ProcessType.MAIN -> isMainProcess
                            ProcessType.CHILD -> !isMainProcess
                        }
                        if (load) {
                            LogUtil.debug(
                                "KoinModuleFactory",
                                "${if (isMainProcess) "main" else "sub"} process, $module"
                            )
                            addAll(module.collectModules())
                        }
                    }
                }
            )
        }

        // execute onAppAttach
        val allModules = getKoin().getAll<AppModule>()
        // Only AppModule bindings from the modules loaded above are found, and each call is timed
        // in wall-clock milliseconds.
        allModules
            .sortedWith(AttachOrderComparator())
            .forEach { module ->
                var start = System.currentTimeMillis()
                module.onAppAttach(base, this)
                var end = System.currentTimeMillis()
                val cost = end - start
                LogUtil.debug(
                    TAG,
                    "attachBaseContext, module[$module] init cost $cost"
                )
            }
    }

    override fun onCreate() {
        super.onCreate()

        // execute onAppCreates
        val allModules = getKoin().getAll<AppModule>()
        // Koin is queried again rather than reusing the attach list, so the same AppModules run in
        // the same priority order.
        allModules
            .sortedWith(CreateOrderComparator())
            .forEach { module ->
                var start = System.currentTimeMillis()
                module.onAppCreate(this)
                var end = System.currentTimeMillis()
                val cost = end - start
                LogUtil.debug(TAG, "onAppCreate, module[$module] init cost $cost")
            }
    }

}
