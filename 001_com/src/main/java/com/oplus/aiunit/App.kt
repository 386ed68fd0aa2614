/*
 * Sets up the application process: it builds the dependency-injection module list for the base
 * class, traces and times startup, and turns region changes into a system event. Startup work is
 * wrapped in trace sections whose try/finally keeps each begin paired with an end. In the main
 * process only, onCreate writes to the daily store. It appends a startup timestamp, starts a loop
 * that adds a heartbeat timestamp every five minutes, and ten seconds later uploads and clears the
 * collected daily data if 24 hours have passed since the last upload.
 */
package com.oplus.aiunit

import android.content.Context
import android.content.res.Configuration
import android.os.Trace
import android.util.Log

import com.oplus.aisubsystem.runtime.framework.module.FrameworkKoinModule
import com.oplus.rensalia.base.AppStatusOwner
import com.oplus.rensalia.base.BaseApplication
import com.oplus.rensalia.base.koin.KoinModule
import com.oplus.rensalia.base.koin.KoinModuleFactory
import com.oplus.rensalia.base.module.BaseKoinModule
import com.oplus.rensalia.base.thread.DefaultThreadScope
import com.oplus.rensalia.base.thread.TrackThreadScope
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.ProcessUtil
import com.oplus.rensalia.base.utils.Utils
import com.oplus.rensalia.collector.DailyDataCollector
import com.oplus.rensalia.configuration.module.ConfigKoinModule
import com.oplus.rensalia.dcs.module.DCSKoinModule
import com.oplus.rensalia.download.module.DownloadKoinModule
import com.oplus.rensalia.htlog.module.AISysLogKoinModule
import com.oplus.aiunit.mdp.module.MDPKoinModule
import com.oplus.rensalia.opush.module.OPushKoinModule
import com.oplus.rensalia.schedule.module.ScheduleKoinModule
import com.oplus.aiunit.settings.module.UIKoinModule
import com.oplus.rensalia.statistical.module.StatisticalKoinModule
import com.oplus.rensalia.dratelin.EventScheduler
import com.oplus.rensalia.dratelin.data.EventId
import com.oplus.rensalia.dratelin.data.event.SysConfig
import com.oplus.rensalia.dratelin.module.BoardKoinModule
import com.oplus.rensalia.urt.module.UnitKoinModule
import com.oplus.orange.module.OrangeKoinModule

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.koin.core.component.KoinComponent

import dratelin.event.SysEvent

open class App : BaseApplication(), KoinComponent {

    /**
     * Built once when the object is constructed. Order matters because deduplication keeps the
     * first module seen for each class name: BaseKoinModule comes first, then the fixed list, then
     * annotation-discovered modules. For example, if the annotation modules include another
     * ConfigKoinModule, that instance is dropped and the one from the fixed list stays.
     */
    override val koinModules: ArrayList<KoinModule> = run {

        val list = mutableListOf<KoinModule>()
        list.add(BaseKoinModule())
        list.addAll(
            listOf(
                AISysLogKoinModule(),
                DownloadKoinModule(),
                BoardKoinModule(),
                DCSKoinModule(),
                FrameworkKoinModule(),
                MDPKoinModule(),
                OPushKoinModule(),
                ScheduleKoinModule(),
                StatisticalKoinModule(),
                UIKoinModule(),
                ConfigKoinModule(),
                UnitKoinModule(),
                OrangeKoinModule()
            )
        )
        list.addAll(KoinModuleFactory.getAnnotationModules())

        // 去重过滤
        val uniqueModules = HashSet<String>()
        val uniqueArray = ArrayList<KoinModule>()
        for (module in list) {
            val className = module::class.java.name
            // HashSet.add returns false for a class name already recorded, so later duplicates are
            // skipped without disturbing the kept order.
            if (uniqueModules.add(className)) {
                // 添加到集合中表示首次添加，添加到数组中
                uniqueArray.add(module)
            }
        }
        uniqueArray
    }

    override fun attachBaseContext(base: Context) {
        Trace.beginSection("rensalia_attach")
        try {
            super.attachBaseContext(base)
            LogUtil.info(TAG, "attachBaseContext: start")
            val bgTime = System.currentTimeMillis()
            AppStatusOwner.init()
            LogUtil.info(TAG, "onAppAttach")
            // Status and memory are gathered off the attach thread, and only when info logging is
            // enabled, so the memory lookup costs nothing otherwise.
            DefaultThreadScope.DEFAULT.launch {
                if (LogUtil.logLevel <= Log.INFO) {
                    val status = AppStatusOwner.toDebugString()
                    Log.i("RensaLia-App", "onAppAttach status = $status mem = ${Utils.formatMemInfo(Utils.getMemInfoByProc())}")
                }
            }
            LogUtil.info(TAG, "attachBaseContext: cost=${System.currentTimeMillis() - bgTime}")
        } finally {
            Trace.endSection()
        }
    }

    /**
     * The locale's country is only used in the log. The event fires when the cached region differs
     * from the current one. For example, cached "CN" and current "IN" update regionCode and
     * dispatch SYS_CHANGE with COUNTRY, while equal values do nothing.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val localeList = newConfig.locales
        // An empty locale list skips the region check entirely.
        if (localeList.size() > 0) {
            val country = localeList[0].country
            val cachedRegion = Utils.getCachedRegion()
            val currentCountry = Utils.getRegion()
            if (cachedRegion != currentCountry) {
                Utils.regionCode = Utils.getRegion()
                LogUtil.debug("Utils", "regionCode set $currentCountry -> ${Utils.regionCode}")
                val builder = StringBuilder("onConfigurationChanged country ")
                builder.append(cachedRegion).append(" -> (").append(country).append(", ").append(currentCountry).append(')')
                LogUtil.info(TAG, builder.toString())
                val event = SysEvent(EventId.SYS_CHANGE)
                event.config = SysConfig.COUNTRY
                getKoin().get<EventScheduler>().dispatchEvent(event) // 分发变更事件
            }
        }
    }

    override fun onCreate() {
        Trace.beginSection("rensalia_create")
        try {
            LogUtil.info(TAG, "onCreate: start")
            val bgTime = System.currentTimeMillis()
            super.onCreate()
            LogUtil.info(TAG, "onCreate: cost=${System.currentTimeMillis() - bgTime}")
        } finally {
            Trace.endSection()
        }
        // Restricting this to the main process keeps other processes of the app from writing the
        // same daily-store entries.
        if(ProcessUtil.isMainProcess()){
            // The entry grows with one millisecond timestamp per launch, each followed by "|". For
            // example, "1000|" becomes "1000|2000|" on the next start.
            var currentTimestamps = ""+DailyDataCollector.getDailyStore().getString("startUpData", "")
            DailyDataCollector.getDailyStore()
                .putString("startUpData", currentTimestamps + "" + System.currentTimeMillis() + "|")
            TrackThreadScope.TRACK.launch {
                // Runs for as long as the TRACK scope lives. Timestamps are joined with "|", and
                // the first entry has no leading separator, e.g. "1000" then "1000|301000".
                while (true){
                    var heatBeatTimeLine = DailyDataCollector.getDailyStore()
                        .getString("heartbeat_timeline", "")?:""
                    var heatBeatTimeLineNow = System.currentTimeMillis().toString()
                    if(heatBeatTimeLine.isNotEmpty()){
                        heatBeatTimeLineNow = "$heatBeatTimeLine|$heatBeatTimeLineNow"
                    }
                    DailyDataCollector.getDailyStore().putString("heartbeat_timeline", heatBeatTimeLineNow)
                    // 5 * 60 * 1000 = 300000 ms between heartbeats.
                    delay(5 * 60 * 1000)
                }
            }
            TrackThreadScope.TRACK.launch {
                delay(10*1000)
                // lastUploadTime defaults to 0, so when no upload is recorded the difference
                // exceeds 86400000 ms and an upload is attempted.
                val now = DailyDataCollector.getDailyStore().getLong("lastUploadTime", 0)
                if (System.currentTimeMillis() - now >= 24 * 60 * 60 * 1000) {
                    try {
                        // The interval is checked again while holding the DailyDataCollector lock,
                        // so two callers that synchronize on it cannot both upload. Reporting
                        // comes before clearing so data is not cleared unreported.
                        synchronized(DailyDataCollector){
                            if(System.currentTimeMillis() - DailyDataCollector.getDailyStore().getLong("lastUploadTime", 0) >= 24 * 60 * 60 * 1000){
                                DailyDataCollector.reportDailyData()
                                DailyDataCollector.reportTimelineData()
                                DailyDataCollector.clearAfterUpload()
                                DailyDataCollector.clearEventData()
                                LogUtil.debug("DailyDataCollector","tryReportData complete")
                            }
                        }
                    } catch (e: Throwable) {
                        LogUtil.error("DailyDataCollector", "tryReportData error: $e")
                    }
                }else{
                    LogUtil.info("DailyDataCollector","tryReportData stop, upload interval dont match")
                }
            }
        }
    }

    companion object {
        private const val TAG = "App"
    }
}
