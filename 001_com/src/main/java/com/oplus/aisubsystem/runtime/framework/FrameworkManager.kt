/*
 * Supplies the AIBoost version and SoC platform read from native code through JNIUnit, and
 * forwards dump commands to an AIBoostDump and suspend states to JNIDispatcher. The dumpTimestamp
 * and dumpName getters first check the companion debug overrides that AIBoostDump writes by
 * reflection, then query native code. Empty, unparsable or unknown results are reported through
 * trackOncePerDay. That method throttles uploads with timestamps kept in the "common" key-value
 * store, applies a sampling check, and sends each event that passes to the injected TrackDataSink.
 */
package com.oplus.aisubsystem.runtime.framework

import app.dump.DumpSource
import android.content.Context
import com.oplus.aisubsystem.runtime.framework.jni.JNIDispatcher
import com.oplus.aisubsystem.runtime.framework.jni.JNIUnit
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.dump.IDumpInfo
import com.oplus.rensalia.third.dcs.data.AiBoostTrack
import com.oplus.rensalia.third.dcs.data.ITrackData
import com.oplus.okvrw.OKVRW
import com.oplus.okvrw.base.KeyValueStore
import app.framework.FrameworkConfig
import dump.registry.DumpTag
import java.io.PrintWriter
import kotlin.Lazy
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import tracking.TrackDataSink

class FrameworkManager(private val context: Context) : DumpSource, KoinComponent, IDumpInfo {
    private val aiBoostDump: AIBoostDump = AIBoostDump()
    private val trackerProvider: Lazy<TrackDataSink> = inject()

    /**
     * The init blocks of these two classes run JNIMain.setupJni(), so JNI setup starts as soon as
     * this manager is created.
     */
    private val platformInfo = PlatformInfo()
    private val suspendHelper = SuspendHelper()

    /**
     * The store is opened on first use, which is the first trackOncePerDay call.
     */
    private val commonStore: Lazy<KeyValueStore> = lazy {
        OKVRW.getRW("common")
    }

    companion object {

        /**
         * A platform that native code reports and that is not in this set is tracked as a new SoC
         * with code 3.
         */
        private val knownPlatforms: Set<String> = setOf("SM", "MT")

        // Debug overrides, set by AIBoostDump through reflection by field name
        @Volatile
        private var debugAIBoostPlatform: String = ""

        /**
         * The default of -1, like any value up to 0, leaves the override off, because
         * dumpTimestamp uses it only when it is above 0.
         */
        @Volatile
        private var debugAIBoostVersion: Long = -1
        /**
         * Returns null instead of throwing when the text is not a decimal Int, such as "3a"; a
         * leading sign is accepted, so "-1" gives -1.
         */
        fun String.convert2Int(): Int? {
            return try {
                this.toInt()
            } catch (e: NumberFormatException) {
                LogUtil.d("AIBoostApiImpl", "$this convert2Int failed:$e")
                null
            }
        }

        /**
         * 将版本号转化为整数，如1.2.3 -> 10020030
         * 等效于：1 * 10000000 + 2 * 10000 + 3 * 10
         */
        fun String.versionStr2Long(): Long {
            val versionStr = split(".")
            if (versionStr.size != 3) {
                LogUtil.d("AIBoostApiImpl", "versionStr2Long:get wrong version $this")
                return -1
            }
            var long = 0
            // let returns Unit, which is non-null, so the elvis return -1 runs only when a part
            // fails to parse. For "2.0.1" the sum is 20000000 + 0 + 10 = 20000010, built as an Int
            // and widened at the end.
            versionStr[0].convert2Int()?.let {
                long += it * 10000000
            } ?: return -1
            versionStr[1].convert2Int()?.let {
                long += it * 10000
            } ?: return -1
            versionStr[2].convert2Int()?.let {
                long += it * 10
            } ?: return -1
            return long.toLong()
        }
    }

    override fun dumpInfo(dumpTag: DumpTag, writer: PrintWriter) {
        aiBoostDump.dumpInfo(dumpTag, writer)
    }

    /**
     * Passes the status to native code keyed by oapId; native errors are only logged.
     */
    override fun appendDump(suspendStatus: Int, oapId: String) {
        try {
            JNIDispatcher.suspend(oapId, suspendStatus)
        } catch (e: Throwable) {
            LogUtil.d("SuspendManager", "setSuspendStatus error:$e")
        }
    }

    /**
     * @param dumpTag indicates the current tag used
     * @param writer the PrintWriter to write the output
     * @param args the dump command and its arguments
     */
    override fun dumpInfo(dumpTag: DumpTag, writer: PrintWriter, args: Array<String>) {
        aiBoostDump.dumpInfo(dumpTag, writer, args)
    }

    override val dumpTimestamp: Long
        get() {
            // An override above 0 wins, and it skips both the native call and tracking.
            if (debugAIBoostVersion > 0) {
                LogUtil.i("AIBoostApiImpl", "getAIBoostVersion:debug version=${debugAIBoostVersion}")
                return debugAIBoostVersion
            }

            val aiBoostVersion = try {
                JNIUnit.nativeGetAIBoostVersion(context.packageName)
            } catch (e: Throwable) {
                LogUtil.d("PlatformInfo", "getAIBoostVersion error:$e")
                null
            }
            LogUtil.i("AIBoostApiImpl", "getAIBoostVersion:$aiBoostVersion")
            // A missing version is tracked with code 1 and returned as 0, so callers get 0 rather
            // than a negative value on any failure.
            if (aiBoostVersion.isNullOrEmpty()) {
                LogUtil.d("AIBoostApiImpl", "getAIBoostVersion null")
                trackOncePerDay(
                        "key_aiboost_version_upload_time",
                        AiBoostTrack(eventTime = System.currentTimeMillis(), code = 1)
                )
                return 0
            } else {
                val version = try {
                    aiBoostVersion.versionStr2Long()
                } catch (e: Throwable) {
                    LogUtil.d("AIBoostApiImpl", "getAIBoostVersion:versionStr2Long error,$e")
                    -1
                }
                // A parse failure gives -1 and "0.0.0" gives 0. Both are tracked with the raw
                // string under the same key as the code 1 event and returned as 0.
                if (version <= 0) {
                    LogUtil.d("AIBoostApiImpl", "getAIBoostVersion convert to long failed")
                    trackOncePerDay(
                            "key_aiboost_version_upload_time",
                            AiBoostTrack(System.currentTimeMillis(), 1, aiBoostVersion)
                    )
                    return 0L
                } else {
                    LogUtil.i("AIBoostApiImpl", "getAIBoostVersion:version=$version")
                    return version
                }
            }
        }

    override val dumpName: String
        get() {
            // A non-empty debug platform is returned as is, which skips the native call and
            // tracking.
            if (debugAIBoostPlatform.isNotEmpty()) {
                LogUtil.i("AIBoostApiImpl", "getAIBoostPlatform:debug platform=$debugAIBoostPlatform")
                return debugAIBoostPlatform
            }

            val platform = try {
                JNIUnit.nativeGetPlatformInfo(context.packageName)
            } catch (e: Throwable) {
                LogUtil.d("PlatformInfo", "getPlatformInfo error:$e")
                null
            }
            LogUtil.i("AIBoostApiImpl", "getAIBoostPlatform:$platform")
            // A null or empty platform is tracked with code 2 and returned as an empty string.
            if (platform.isNullOrEmpty()) {
                LogUtil.d("AIBoostApiImpl", "getAIBoostPlatform:null")
                trackOncePerDay(
                        "key_soc_platform_upload_time",
                        AiBoostTrack(eventTime = System.currentTimeMillis(), code = 2)
                )
            } else {
                // An unknown platform is tracked with code 3 but is still returned. The code 2 and
                // code 3 events share one key, so they share one daily window.
                if (platform !in knownPlatforms) {
                    LogUtil.i("AIBoostApiImpl", "getAIBoostPlatform: new soc,$platform")
                    trackOncePerDay(
                            "key_soc_platform_upload_time",
                            AiBoostTrack(eventTime = System.currentTimeMillis(), code = 3, soc = platform)
                    )
                }
            }
            return platform ?: ""
        }

    override val dumpData: FrameworkConfig
        get() = FrameworkConfig(LocalAIEngine.ENGINE_FRAMEWORK_ID, LocalAIEngine.VERSION)

    /**
     * 每日最多上报一次
     */
    internal fun trackOncePerDay(key: String, track: AiBoostTrack) {
        val eventTime = track.eventTime
        // 24 * 60 * 60 * 1000 is 86,400,000 ms, and a missing key reads as 0, so an event at the
        // current time passes. With a stored value of 1,000, an event at 86,401,000 is skipped and
        // one at 86,401,001 passes the time check.
        if (eventTime - commonStore.value.getLong(key, 0) > 24 * 60 * 60 * 1000) {
            if (ITrackData.isSamplingHit()) {
                // The time is saved only when the sample hits, so a dropped sample does not start
                // a new window and the next call tries again.
                commonStore.value.putLong(key, eventTime)
                trackerProvider.value.onTrack(track)
            } else {
                LogUtil.debug("AIBoostApiImpl", "trackAIBoost is drop by randomSamplingByVersion")
            }
        } else {
            LogUtil.debug("AIBoostApiImpl", "trackAIBoost skip due to time interval")
        }
    }
}
