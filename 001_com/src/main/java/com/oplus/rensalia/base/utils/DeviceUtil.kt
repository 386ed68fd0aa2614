/*
 * Gives the device brand and a DUID that is looked up first in memory, then in CommonUnitStore. If
 * neither has it, it is fetched from StdIDSDK on a background coroutine while the caller blocks
 * for up to 10 seconds. A non-empty DUID found that way is written to both caches, so later
 * lookups skip the SDK. getDuid wraps getDuidSync in a lock so first callers through it do the
 * lookup one at a time.
 */
package com.oplus.rensalia.base.utils

import android.content.Context
import com.oplus.rensalia.base.store.CommonUnitStore
import com.oplus.rensalia.base.thread.DefaultThreadScope
import com.oplus.stdid.bean.StdIDInfo
import com.oplus.stdid.sdk.StdIDSDK
import com.oplus.wrapper.os.SystemProperties
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object DeviceUtil {
    /**
     * Uppercased with the default locale, falling back to OPPO when the property is unset.
     */
    val productBrand by lazy { SystemProperties.get("ro.product.brand", "OPPO").uppercase(Locale.getDefault()) }

    @JvmStatic
    fun getDuidSync(context: Context): String {
        val cacheDuidValue = cachedDuid
        if (!cacheDuidValue.isNullOrEmpty()) {
            return cacheDuidValue
        }
        val cacheDuid = CommonUnitStore.commonRW.getString("device_duid", "")
        if (!cacheDuid.isNullOrEmpty()) {
            cachedDuid = cacheDuid
            return cachedDuid!!
        }
        // Counted down after the try/catch, so it is released whether the lookup succeeds, finds
        // nothing or throws, and the wait below can end early.
        val latch = CountDownLatch(1)
        DefaultThreadScope.DEFAULT.launch {
            try {
                StdIDSDK.init(context)
                if (StdIDSDK.isSupported()) {
                    var duid = ""
                    // Retry up to 3 times while the SDK returns an empty DUID
                    var count = 0
                    // Each empty read is followed by a 100 ms pause, so a DUID that never arrives
                    // costs about 300 ms before giving up.
                    while (duid.isEmpty() && count < 3) {
                        duid = StdIDSDK.getStdIds(context, StdIDInfo.Type_DUID).duid
                        if (duid.isEmpty()) {
                            count++
                            delay(100)
                            LogUtil.debug("DeviceUtil", "getDUIDSync got is null or empty count:$count")
                        }
                    }
                    if (duid.isNotEmpty()) {
                        cachedDuid = duid
                        CommonUnitStore.commonRW.putString("device_duid", duid)
                    } else {
                        LogUtil.warn("DeviceUtil", "getDUIDSync got is empty")
                    }
                } else {
                    LogUtil.warn("DeviceUtil", "getDUIDSync fail, not support DUID")
                }
            } catch (e: Throwable) {
                LogUtil.error("DeviceUtil", "getDUIDSync:error $e")
            }
            latch.countDown()
        }
        try {
            // 最多等待 10 秒释放锁
            latch.await(10, TimeUnit.SECONDS)
        } catch (e: InterruptedException) {
            LogUtil.error("DeviceUtil", "getDUIDSync: interrupted while wait")
        }
        // Reads whatever the coroutine has stored; after a timeout or failure this is empty, and
        // the coroutine may still fill the field later.
        return cachedDuid.orEmpty().apply {
            if (isEmpty()) {
                LogUtil.warn("DeviceUtil", "getDUIDSync: duid is null")
            }
        }
    }

    @Volatile
    private var cachedDuid: String? = null

    @JvmStatic
    fun getDuid(context: Context): String {
        // Fast path without the lock; the field is volatile, so a value written by another thread
        // is seen here.
        if (cachedDuid != null) return cachedDuid!!

        synchronized(this) {
            // Checked again inside the lock so a thread that waited does not repeat a lookup
            // another thread just finished.
            if (cachedDuid != null) return cachedDuid!!

            val duid = getDuidSync(context)
            cachedDuid = duid
            return duid
        }
    }
}
