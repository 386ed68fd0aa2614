package com.oplus.rensalia.base.utils

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.os.Debug
import android.os.PowerManager
import android.os.Process
import app.meminfo.MemInfo
import com.oplus.rensalia.base.BaseApplication
import com.oplus.rensalia.base.compat.SystemPropertiesCompat
import java.io.File
import java.util.Locale

/**
 * Device helpers: memory, battery, region, versions and client keys.
 */
object Utils {
    private const val TAG = "Utils"
    private const val GB = 1073741824.0
    private const val REGION_PROPERTY = "persist.sys.oplus.region"
    private const val REGION_MARK_PROPERTY = "ro.vendor.oplus.regionmark"
    private const val REGION_APK_PROPERTY = "ro.oplus.pipeline.region"

    /**
     * The region read at start and on a region change; [getRegion] reads the current one.
     */
    @Volatile
    var regionCode: String = getRegion()

    fun getCachedRegion(): String = regionCode

    fun getRegion(): String = SystemPropertiesCompat.get(REGION_PROPERTY, "")

    fun getSystemRegion(): String = getRegion()

    /**
     * The cached region, or the current one while nothing is cached.
     */
    fun resolveRegion(): String = getCachedRegion().ifEmpty { getRegion() }

    fun getRegionMark(): String = SystemPropertiesCompat.get(REGION_MARK_PROPERTY, "")

    fun getRegionApk(): String = SystemPropertiesCompat.get(REGION_APK_PROPERTY, "")

    fun getMemInfo(context: Context): ActivityManager.MemoryInfo {
        val info = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(info)
        return info
    }

    fun getAvailableMem(context: Context): Long = getMemInfo(context).availMem

    /**
     * Total and available memory from /proc/meminfo, in bytes; null when it can't be read.
     */
    fun getMemInfoByProc(): MemInfo? = runCatching {
        val values = File("/proc/meminfo").readLines().associate { line ->
            val parts = line.split(Regex("\\s+"))
            parts[0].removeSuffix(":") to (parts.getOrNull(1)?.toLongOrNull() ?: 0L) * 1024
        }
        MemInfo().apply {
            totalMem = values["MemTotal"] ?: 0L
            availMem = values["MemAvailable"] ?: 0L
        }
    }.onFailure {
        LogUtil.warn(TAG, "getMemInfoByProc: $it")
    }.getOrNull()

    fun formatMemInfo(memInfo: MemInfo?): String {
        memInfo ?: return "null"
        return "[totalMem:${formatMemGb(memInfo.totalMem)}, availMem:${formatMemGb(memInfo.availMem)}]"
    }

    fun sizeUnit() = "GB"

    fun getSizeUnit() = sizeUnit()

    fun formatMemGb(bytes: Long): String = String.format(Locale.ROOT, "%.2f", bytes / GB) + sizeUnit()

    /**
     * Total memory rounded up to whole GB, or 0 when it can't be read.
     */
    fun getTotalMemGb(): Int {
        val total = getMemInfoByProc()?.totalMem ?: return 0
        return Math.ceil(total / GB).toInt()
    }

    /**
     * The PSS of this process, in KB.
     */
    fun getProcessPss(context: Context): Long {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val info: Array<Debug.MemoryInfo>? = activityManager.getProcessMemoryInfo(intArrayOf(Process.myPid()))
        return info?.firstOrNull()?.totalPss?.toLong() ?: 0L
    }

    /**
     * Whether the battery is charging, and its level in percent.
     */
    fun getBatteryStatus(context: Context): Pair<Boolean, Float> {
        val intent: Intent? = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val status = intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        val charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
        val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        val percent = if (level >= 0 && scale > 0) level * 100f / scale else -1f
        return charging to percent
    }

    /**
     * The thermal status from PowerManager and the battery temperature in degrees Celsius; null
     * when the battery reports no temperature.
     */
    fun getThermalStatus2(): Pair<Int, Float>? {
        val context = BaseApplication.getApplication()
        val intent: Intent? = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val temperature = intent?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE) ?: Int.MIN_VALUE
        if (temperature == Int.MIN_VALUE) {
            return null
        }
        val status = context.getSystemService(PowerManager::class.java)?.currentThermalStatus ?: 0
        return status to temperature / 10f
    }

    fun getVersionCode(context: Context, packageName: String): Long = runCatching {
        context.packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0)).longVersionCode
    }.getOrDefault(-1L)

    fun buildProcessKey(pid: Int, uid: Int, packageName: String) = "$pid-$uid-$packageName"
}
