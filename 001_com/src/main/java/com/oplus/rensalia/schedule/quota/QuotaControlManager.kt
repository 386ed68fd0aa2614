/*
 * Keeps per-caller API call information as a JSON map of string-keyed maps of Long in private
 * SharedPreferences, and reloads it into an in-memory ConcurrentHashMap when constructed.
 * saveApiCallInfoCache stores a JSON string and stamps the time of the first save,
 * clearApiCallInfo wipes both the map and every stored key, and both are synchronized on the
 * instance. The static helpers resolve a caller's package name, test whether a millisecond
 * timestamp string is at least one day old, and test whether the current HHmm time falls inside
 * allowed windows.
 */
package com.oplus.rensalia.schedule.quota

import android.content.Context
import android.content.SharedPreferences
import android.os.Binder
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.aiunit.configuration.IUnitConfigManager
import com.oplus.aiunit.core.ParamPackage
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.concurrent.ConcurrentHashMap

class QuotaControlManager(context: Context) : KoinComponent {
    val appContext = context
    /**
     * The type is nullable, and every method skips its preference work when this is null.
     */
    val apiCallPrefs: SharedPreferences? = appContext.getSharedPreferences(
        "api_call_info",
        Context.MODE_PRIVATE
    )
    val unitConfigManager by inject<IUnitConfigManager>()

    /**
     * Volatile because the restore step swaps in a new map, and readers must see that reference.
     */
    @Volatile
    var apiCallInfoCache = ConcurrentHashMap<String, ConcurrentHashMap<String, Long>>()

    init {
        // Property initializers run in declaration order, so apiCallPrefs is already set here; the
        // injected config manager is lazy and is not touched.
        updateApiCallInfoAfterReboot()
    }

    @Synchronized
    private fun updateApiCallInfoAfterReboot() {
        val callInfoCache = apiCallPrefs?.getString(
            "api_call_info_key", ""
        )
        // A missing or empty string keeps the empty map created above.
        if (callInfoCache.isNullOrEmpty()) {
            return
        }
        LogUtil.i(TAG, "updateApiCallInfoAfterReboot callInfoCache: $callInfoCache")
        // The TypeToken keeps the nested generic types, so Gson builds ConcurrentHashMap<String,
        // ConcurrentHashMap<String, Long>> instead of its default map types.
        val cacheInfo = Gson().fromJson<ConcurrentHashMap<String, ConcurrentHashMap<String, Long>>>(
            callInfoCache,
            object :
                TypeToken<ConcurrentHashMap<String, ConcurrentHashMap<String, Long>>>() {}.type
        )
        apiCallInfoCache = cacheInfo
    }

    /**
     * clear cache & last date
     */
    @Synchronized
    fun clearApiCallInfo() {
        // ret is Unit when the preferences exist and null otherwise, so the log below only records
        // that clearing ran.
        val ret = apiCallPrefs?.let {
            if (apiCallInfoCache.isNotEmpty()) {
                apiCallInfoCache.clear()
            }
            val edit = it.edit()
            // This removes every key, including the date key, so the next save records a fresh
            // start time.
            edit.clear()
            edit.apply()
        }
        if (ret != null) {
            LogUtil.i(
                TAG, "clearApiCallInfo result: $ret"
            )
        }
    }

    @Synchronized
    fun saveApiCallInfoCache(callInfoString: String?) {
        // Only the preferences are written here; the in-memory map is left unchanged.
        val ret = apiCallPrefs?.let {
            val editor = it.edit()
            // Under the SharedPreferences contract, a null string removes the key.
            editor.putString("api_call_info_key", callInfoString)
            val date = it.getString("api_call_date_key", "")
            val currentTime = System.currentTimeMillis()
            // The date is written only when absent, so it marks the first save since the last
            // clear: saves at T and at T+5h leave it at T.
            if (date.isNullOrEmpty()) {
                editor.putString("api_call_date_key", currentTime.toString())
            }
            editor.apply()
        }
        if (ret != null) {
            LogUtil.i(
                TAG, "saveApiCallInfoCache: $ret, cache: $callInfoString"
            )
        }
    }

    companion object {
        private const val TAG = "QuotaControlManager"

        @JvmStatic
        fun getPackageName(context: Context, pp: ParamPackage): String? {
            var callPkgName = pp.getParamStr("package::client_package_name")
            if (callPkgName.isNullOrEmpty()) {
                var callingUid = pp.getParamInt("package::client_uid")
                // A uid of 0 falls back to the Binder calling uid, which refers to the remote
                // caller only inside a binder transaction; getNameForUid may return null, and that
                // null is returned.
                if (callingUid == 0) {
                    callingUid = Binder.getCallingUid()
                }
                callPkgName = context.packageManager.getNameForUid(callingUid)
            }
            LogUtil.i(
                TAG, "getPackageName callPkg = $callPkgName"
            )
            return callPkgName
        }

        @JvmStatic
        fun isBeyondDay(date: String?): Boolean {
            // date为毫秒时间戳字符串
            try {
                if (date.isNullOrEmpty()) {
                    return false
                }
                val currentTime = System.currentTimeMillis()
                // A non-numeric string makes toLong throw, which the catch turns into false.
                val startTime = date.toLong()
                val interval = currentTime - startTime
                LogUtil.i(
                    TAG,
                    "isBeyondDay currentTime: $currentTime, date: $date, interval: $interval"
                )
                // 86400000 ms is 24 hours, so start 1000 with now 86401000 gives exactly 86400000
                // and returns true; a future timestamp gives a negative interval and returns
                // false.
                return interval >= 86400000L

            } catch (t: Throwable) {
                LogUtil.e(TAG, "isBeyondDay onFailure: $t")
            }
            return false
        }

        /**
         * judge period time
         */
        @JvmStatic
        fun isMatchQuotaPeriodTime(canCallPeriodTimeList: List<String>?): Boolean {
            // 列表按[开始, 结束]成对给出HHmm格式的时间段, 空列表表示不限制
            try {
                if (canCallPeriodTimeList.isNullOrEmpty()) {
                    return true
                }
                // The pattern uses the default time zone, so 09:05 formats as "0905" and becomes
                // 905.
                val formatter = SimpleDateFormat("HHmm")
                val date = Calendar.getInstance()
                val curTime = formatter.format(date.time).toInt()
                LogUtil.i(
                    TAG,
                    "currentTime: $curTime, canCallPeriodTimeList: $canCallPeriodTimeList"
                )
                var i = 0
                // This walks the list in pairs and ignores an odd trailing element: with size 3
                // only i = 0 runs.
                while (i <= canCallPeriodTimeList.size - 2) {
                    val startTime = canCallPeriodTimeList[i]
                    val endTime = canCallPeriodTimeList[i + 1]
                    val startTimeInt = startTime.toInt()
                    val endTimeInt = endTime.toInt()
                    // Both ends are inclusive. A pair whose start is greater than its end, such as
                    // 2200 and 0600, forms an empty range and never matches.
                    if (curTime in startTimeInt..endTimeInt) {
                        LogUtil.i(
                            TAG, "match [$startTime, $endTime] period time."
                        )
                        return true
                    }
                    i += 2
                }
            } catch (t: Throwable) {
                LogUtil.e(TAG, "isMatchQuotaPeriodTime onFailure: $t")
            }
            return false
        }
    }
}
