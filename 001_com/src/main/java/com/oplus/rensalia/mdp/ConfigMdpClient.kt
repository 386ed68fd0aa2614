/*
 * Keeps one Tangram config controller and turns per-id file observations into UpdateChecker
 * callbacks. checkUpdate stores a callback by config id and, the first time an id is seen,
 * subscribes to that id's FileSource. Updates and failures look the callback up in the map when
 * they are delivered, so a replaced callback gets later events. reset tears the controller down
 * and clears both maps before building a new one, so callers must register again. The object also
 * serves as the controller's log hook.
 */
package com.oplus.rensalia.mdp

import android.content.Context
import com.heytap.common.LogLevel
import com.heytap.nearx.tangramconfig.DynamicAreaHost
import com.heytap.nearx.tangramconfig.Env
import com.heytap.nearx.tangramconfig.TangramConfigCtrl
import com.heytap.nearx.tangramconfig.api.IIdProvider
import com.heytap.nearx.tangramconfig.device.ApkBuildInfo
import com.heytap.nearx.tangramconfig.observable.Disposable
import com.oplus.rensalia.base.AppStatusOwner
import com.oplus.rensalia.base.compat.SystemPropertiesCompat
import com.oplus.rensalia.base.utils.DeviceUtil
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.Utils
import app.config.nearx.FileSource
import app.config.nearx.LogFilter.FilterRules
import app.updater.UpdateChecker
import java.util.concurrent.ConcurrentHashMap
import com.heytap.common.Logger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ConfigMdpClient : Logger.LogHook, KoinComponent, UpdateChecker {

    /**
     * Declared before tangramCtrl because that field's initializer calls createTangramConfigCtrl,
     * which reads contextLazy.value for the config directory and the build.
     */
    private val contextLazy: Lazy<Context> = inject()

    private var tangramCtrl: TangramConfigCtrl? = createTangramConfigCtrl()

    private val subscriptions = ConcurrentHashMap<String, Disposable>()

    private val listeners = ConcurrentHashMap<String, UpdateChecker.UpdateCallback>()

    /**
     * Every log-level hook returns the same filter result for the tag and format; the throwable
     * and arguments are not used.
     */
    override fun debug(tag: String, format: String, throwable: Throwable?, vararg obj: Any?): Boolean {
        return FilterRules.isNetworkOrCacheLog(tag, format)
    }

    @Synchronized
    override fun checkUpdate(configId: String, listener: UpdateChecker.UpdateCallback) {
        // put returns the earlier callback, so a repeated id only swaps the callback; the existing
        // subscription reads from the map and delivers to the new one.
        val previous = listeners.put(configId, listener)
        if (previous != null) {
            LogUtil.i(TAG, "replace listener configId: $configId")
            return
        }
        LogUtil.i(TAG, "subscribeConfigUpdate: $configId")
        val ctrl = tangramCtrl
        // With no controller, or no disposable returned, nothing goes into subscriptions while the
        // listener stays stored, so later calls for this id take the replace path.
        val fileSource = ctrl?.create(FileSource::class.java, configId, 2)
        val disposable = fileSource
            ?.observeFile()
            ?.subscribe(
                { file ->
                    LogUtil.d(TAG, "onUpdate configId: $configId")
                    listeners[configId]?.onUpdate(configId, file.absolutePath)
                },
                { e ->
                    LogUtil.w(TAG, "onFail configId: $configId, error: ${e.message}")
                    listeners[configId]?.onFail(configId, e)
                }
            )
        if (disposable != null) {
            subscriptions[configId] = disposable
        }
    }

    @Synchronized
    fun createTangramConfigCtrl(): TangramConfigCtrl {
        // When the benchmark property is true, region comes from the persisted region property,
        // with an empty-string default; otherwise Utils.resolveRegion supplies it.
        val region = if (SystemPropertiesCompat.getBoolean("benchmark.aisubsystem.env")) {
            SystemPropertiesCompat.get("persist.sys.oplus.region", "")
        } else {
            Utils.resolveRegion()
        }
        val env = Env.RELEASE
        LogUtil.i(TAG, "newTangramCtrlInstance, productId: YOUR_PRODUCT_ID, env: $env")
        // Config files go under cacheDir/mdp/internal_config, and passing this object as log hook
        // routes the controller's logging through the level methods of this class.
        return TangramConfigCtrl.Builder().productId("YOUR_PRODUCT_ID").apiEnv(env)
            .setBuildInfo(ApkBuildInfo("", "", region)).areaHost(DynamicAreaHost()).logHook(this)
            .configDir(contextLazy.value.cacheDir.resolve("mdp").resolve("internal_config").absolutePath)
            .setProvider(object : IIdProvider {
                override fun getDuid(): String = DeviceUtil.getDuid(contextLazy.value)

                override fun getOuid(): String = ""

                override fun getImei(): String = ""

                override fun getGuid(): String = ""

            }).apply {
                // Verbose controller logging is turned on only when both the dev-mode flag and the
                // domestic check are true.
                if (LogUtil.devMode && AppStatusOwner.isDomestic()) {
                    logLevel(LogLevel.LEVEL_VERBOSE)
                }
            }.build(contextLazy.value)
    }

    override fun error(tag: String, format: String, throwable: Throwable?, vararg obj: Any?): Boolean {
        return FilterRules.isNetworkOrCacheLog(tag, format)
    }

    override fun info(tag: String, format: String, throwable: Throwable?, vararg obj: Any?): Boolean {
        return FilterRules.isNetworkOrCacheLog(tag, format)
    }

    override fun verbose(tag: String, format: String, throwable: Throwable?, vararg obj: Any?): Boolean {
        return FilterRules.isNetworkOrCacheLog(tag, format)
    }

    override fun warn(tag: String, format: String, throwable: Throwable?, vararg obj: Any?): Boolean {
        return FilterRules.isNetworkOrCacheLog(tag, format)
    }

    /**
     * Shares the monitor with checkUpdate, so no subscription can be added while the maps are
     * being cleared and the controller replaced.
     */
    @Synchronized
    override fun reset() {
        LogUtil.i(TAG, "reset")
        // The old controller is destroyed, its subscriptions disposed and its listeners dropped
        // before a replacement is built.
        tangramCtrl?.destroy()
        subscriptions.values.forEach { it.dispose() }
        subscriptions.clear()
        listeners.clear()
        tangramCtrl = createTangramConfigCtrl()
    }

    companion object {
        private const val TAG = "ConfigMdpClient"
    }
}
