/*
 * This class turns system app-switch and activity-switch callbacks into published AppSwitchEvent
 * values. onRegister loads a SwitchAppConfig on a config-load coroutine and builds package and
 * activity filters from it. Only after that does it register this object as the switch observer.
 * Each callback updates the single shared switchTarget and publishes a copy of it. Entering an app
 * also arms a delayed app-front event, and any app or activity exit cancels it.
 */
package com.oplus.rensalia.dratelin.publisher

import android.app.OplusActivityManager
import android.content.Context
import android.content.Intent
import androidx.annotation.Keep
import com.google.gson.reflect.TypeToken
import com.oplus.rensalia.base.store.CommonUnitStore
import com.oplus.rensalia.base.thread.ConfigLoadThreadScope
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.ParseUtil
import com.oplus.rensalia.base.utils.ProcessUtil
import com.oplus.rensalia.dratelin.AbsPublisher
import com.oplus.rensalia.dratelin.data.event.SwitchAppConfig
import com.oplus.app.OplusAppEnterInfo
import com.oplus.app.OplusAppExitInfo
import com.oplus.app.OplusAppSwitchConfig
import com.oplus.app.OplusAppSwitchManager
import dratelin.event.AppSwitchEvent
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AppSwitchPublisher(private val context: Context)
    : AbsPublisher(), OplusAppSwitchManager.OnAppSwitchObserver {

    /**
     * The path is read from the common store once, on first use; when it is null, no update file
     * is parsed.
     */
    private val appConfigPath by lazy {
        CommonUnitStore.commonRW.getString("app_switch_config_path", "")
    }

    /**
     * This is written on the config coroutine and read by the callbacks; while it is null, no
     * lookup finds an app, so events carry no package or tags from config.
     */
    private var switchConfig: SwitchAppConfig? = null

    /**
     * This object holds state across callbacks: for example, appFront set by onAppEnter is still
     * set for later activity events. Each publish uses copy(), so the events already sent are not
     * changed by later mutation.
     */
    private val switchTarget = AppSwitchEvent()

    /**
     * This holds the job armed in onAppEnter; both exit callbacks cancel it after publishing.
     */
    private var timeoutJob: Job? = null

    override fun getName2(): String = "AppSwitchPublisher"

    override fun onRegister() {
        super.onRegister()
        ConfigLoadThreadScope.CONFIG_LOAD.launch {

            //read from asset config
            val typeToken = object: TypeToken<SwitchAppConfig>(){}.type
            val assertCfg = ParseUtil.parseJsonFromAssets<SwitchAppConfig>(
                context, "app_switch_config.json", typeToken)
            //read from update config
            val updateCfg = appConfigPath?.let {
                ParseUtil.parseJsonFromFile(File(it), typeToken) as? SwitchAppConfig
            }
            // When both configs exist, the higher version wins and a tie goes to the asset. For
            // example, asset 3 and update 5 pick the update, while 5 and 5 pick the asset.
            // Otherwise whichever one is non-null is used, or null when both are missing.
            switchConfig = if (assertCfg != null && updateCfg != null) {
                if (assertCfg.version >= updateCfg.version) {
                    assertCfg
                } else {
                    updateCfg
                }
            } else {
                assertCfg ?: updateCfg
            }

            //read switch target
            val appList = switchConfig?.appList
            // Type 2 receives the package names, or null when there is no config. Type 1 receives
            // the activity names of every app flattened into one list, which is empty when there
            // is no config.
            val config = OplusAppSwitchConfig()
            // 2: package targets
            config.addAppConfig(
                2, appList?.map { it.packageName }
            )
            // 1: activity targets
            config.addAppConfig(
                1,
                ArrayList<String>().apply {
                    appList?.forEach { app ->
                        app.activities?.let { activities ->
                            addAll(activities.map { it.activityName })
                        }
                    }
                }
            )
            LogUtil.d(getTag(), "onRegister readConfig $switchConfig -> $config")

            //register app switch observer
            OplusAppSwitchManager.getInstance().registerAppSwitchObserver(
                context, this@AppSwitchPublisher, config)
        }
    }

    @Keep
    override fun onActivityEnter(info: OplusAppEnterInfo) {
        val target = info.targetName
        val launchFrom = info.launchedFromPackage
        val isFirstStart = info.firstStart
        val isMultiApp = info.multiApp
        val intent: Intent = info.intent
        val mode = info.windowMode
        val extension = info.extension
        val publishTarget = resolveActivityTarget(
            target, true
        )
        if (ProcessUtil.isDebugMode()) {
            LogUtil.i(getTag(), "onActivityEnter: $publishTarget")
        }
        publishEvent(publishTarget)
    }

    @Keep
    override fun onActivityExit(info: OplusAppExitInfo) {
        val target = info.targetName
        val hasTarget = info.hasResumingActivity
        if (hasTarget) {
            val resumePkg = info.resumingPackageName
            val resumeActivity = info.resumingActivityName
            val isNewInstance = info.isResumingFirstStart
            val isInMulti = info.isResumingMultiApp
            val mode = info.resumingWindowMode
            val extension = info.extension
        }
        val publishTarget = resolveActivityTarget(
            target, false
        )
        if (ProcessUtil.isDebugMode()) {
            LogUtil.i(getTag(), "onActivityExit: $publishTarget")
        }
        publishEvent(publishTarget)
        timeoutJob?.cancel()
    }

    @Keep
    override fun onAppEnter(info: OplusAppEnterInfo) {
        val target = info.targetName
        val publishTarget = resolveAppTarget(
            target, true
        )
        if (ProcessUtil.isDebugMode()) {
            LogUtil.i(getTag(), "onAppEnter: $publishTarget")
        }
        publishEvent(publishTarget)
        // After 300000 ms, this republishes whatever switchTarget holds at that moment with
        // appFront forced true. The copy is taken when the job fires, not when it is scheduled.
        timeoutJob = postDelayed({
            publishEvent(switchTarget.copy().apply {
                appFront = true
            })
        }, 300000L)
    }

    @Keep
    override fun onAppExit(info: OplusAppExitInfo) {
        val target = info.targetName
        val hasTarget = info.hasResumingActivity
        if (hasTarget) {
            val resumePkg = info.resumingPackageName
            val resumeActivity = info.resumingActivityName
            val isNewInstance = info.isResumingFirstStart
            val isInMulti = info.isResumingMultiApp
            val mode = info.resumingWindowMode
            val extension = info.extension
        }
        val publishTarget = resolveAppTarget(
            target, false
        )
        if (ProcessUtil.isDebugMode()) {
            LogUtil.i(getTag(), "onAppExit: $publishTarget")
        }
        publishEvent(publishTarget)
        timeoutJob?.cancel()
    }

    /**
     * This finds the configured app that lists the activity name, along with that activity's
     * entry; an activity that no app lists leaves the package and tags null.
     */
    private fun resolveActivityTarget(target: String, isEnter: Boolean): AppSwitchEvent {
        val app = switchConfig?.appList?.find { app ->
            app.activities?.any { activity ->
                activity.activityName == target
            } == true
        }
        val activity = app?.activities?.find {
            it.activityName == target
        }
        // Because enter forces appFront to true here, the top-activity check below only runs on an
        // exit while appFront is already false.
        if (isEnter) {
            switchTarget.appFront = true
        }
        val isAppFront = if (!switchTarget.appFront) {
            //发现是activity事件，但app未切换前台，说明app在启动时使用了包不一致的多进程，此处做兜底
            getTopActivityTarget()?.let { currTop ->
                val front = if (currTop.appPackage == app?.packageName) {
                    // For example, if the top activity's package is "x" and the matched app is
                    // "x", appFront becomes true. A top package of "y", or no matched app, gives
                    // false.
                    !app?.packageName.isNullOrEmpty()
                } else {
                    false
                }
                run {
                    front
                }
            } == true
        } else {
            true
        }
        switchTarget.appFront = isAppFront
        switchTarget.appPackage = app?.packageName
        switchTarget.appTags = app?.tags
        // On exit, the activity name and activity tags are cleared, but the package and app tags
        // are still refreshed from config.
        switchTarget.activityFront = isEnter
        switchTarget.activity = if (isEnter) target else null
        switchTarget.activityTags = if (isEnter) activity?.tags else null
        return switchTarget.copy()
    }

    /**
     * appPackage is the raw target even when no configured app matches, in which case appTags is
     * null. Enter leaves the previous activity fields in place, while exit clears them.
     */
    private fun resolveAppTarget(target: String, isEnter: Boolean): AppSwitchEvent {
        val app = switchConfig?.appList?.find {
            it.packageName == target
        }
        switchTarget.appFront = isEnter
        switchTarget.appPackage = target
        switchTarget.appTags = app?.tags
        if (!isEnter) {
            switchTarget.activityFront = false
            switchTarget.activity = null
            switchTarget.activityTags = null
        }
        return switchTarget.copy()
    }

    companion object {

        /**
         * This returns an event carrying the top activity's package and class name. It returns
         * null when there is no top component or package, and when any exception occurs, which is
         * logged.
         */
        fun getTopActivityTarget(): AppSwitchEvent? {
            return runCatching {
                val topAppComp = OplusActivityManager().topActivityComponentName
                val packageName = topAppComp?.packageName
                val className = topAppComp?.className
                packageName?.let {
                    AppSwitchEvent().apply {
                        appPackage = packageName
                        activity = className
                    }
                }
            }.getOrElse {
                LogUtil.error("AppSwitchPublisher", "getNewTopApp ${it.message}")
                null
            }
        }
    }
}
