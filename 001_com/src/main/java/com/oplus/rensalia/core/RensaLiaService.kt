/*
 * Runs an Android service that hands every binding caller the same binder, which is created in
 * onCreate, while its collaborators are injected lazily through Koin. On bind and unbind it works
 * out a caller name from the intent and reports it to the config listener. On unbind it also
 * passes the id of each released client to every runtime the runtime manager holds. On destroy it
 * shuts down the client manager, clears config state and dispatches a freeze event, and dump
 * routes dumpsys arguments to client info, tagged binder dumps or a usage line.
 */
package com.oplus.rensalia.core

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.Trace
import com.oplus.aiunit.core.RensaLiaServiceBinder
import com.oplus.rensalia.base.AppStatusOwner
import com.oplus.rensalia.base.utils.IndentingPrintWriter
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.dump.DumpTags
import com.oplus.aiunit.schedule.client.AIClient
import com.oplus.rensalia.schedule.client.ClientManager
import com.oplus.aiunit.schedule.runtime.AIRuntimeManager
import com.oplus.rensalia.dratelin.EventScheduler
import dratelin.event.FreezeEvent
import tracking.RunningConfigListener
import java.io.FileDescriptor
import java.io.PrintWriter
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class RensaLiaService : Service(), KoinComponent {
    /**
     * Assigned only in onCreate, and both onBind and dump read it, so they depend on Android
     * calling onCreate before them.
     */
    private lateinit var serviceBinder: RensaLiaServiceBinder
    /**
     * Each inject() delegate resolves from Koin on first access, not at construction.
     */
    private val clientManager: ClientManager by inject()
    private val monitorManager: EventScheduler by inject()
    private val runtimeManager: AIRuntimeManager by inject()

    private val dcsDataManager: RunningConfigListener by inject()

    override fun onCreate() {
        Trace.beginSection("onCreate")
        super.onCreate()
        LogUtil.debug(TAG, "onCreate")
        serviceBinder = RensaLiaServiceBinder()
        LogUtil.debug("ClientManager", "onServiceCreate")
        // The client manager registers itself as the callback of its own task hub.
        clientManager.taskHub.registerCallback(clientManager)
        Trace.endSection()
    }

    override fun onBind(intent: Intent?): IBinder {
        Trace.beginSection("onBind")

        // Uses the intent type if it has one, otherwise the package-name extra; the result is null
        // when the intent is null or carries neither.
        val callerName = intent?.type ?: intent?.extras?.getString("package::package_name")
        LogUtil.info(
            TAG,
            "onBind: caller = $callerName, intent = $intent, status = ${AppStatusOwner.toDebugString()}"
        )
        dcsDataManager.onConfigStale(callerName)
        dcsDataManager.onConfigError(callerName)

        // The parsed client only feeds the log line below; the returned binder is the same for
        // every caller.
        val aiClient = AIClient.fromIntent(intent)
        LogUtil.debug("ClientManager", "onServiceBind $aiClient")

        Trace.endSection()
        return serviceBinder
    }

    override fun onDestroy() {
        super.onDestroy()
        LogUtil.info(TAG, "onDestroy")
        clientManager.onServiceDestroy()
        dcsDataManager.onConfigCleared()
        // Dispatched only after the client manager and config state have been torn down.
        monitorManager.dispatchEvent(FreezeEvent("ai_process", 256, false, false))
    }

    override fun onUnbind(intent: Intent?): Boolean {
        val callerName = intent?.type ?: intent?.extras?.getString("package::package_name")
        LogUtil.info(TAG, "onUnbind: caller = $callerName, intent = $intent")
        dcsDataManager.onConfigRemoved(callerName)
        // Each returned client's id goes to every runtime, so two clients and three runtimes give
        // six onClientUnbind calls.
        val unbindClientList = clientManager.onServiceUnbind(intent)
        unbindClientList.forEach { client ->
            LogUtil.info("AIRuntimeManager", "onClientUnbind ${client.clientId}")
            runtimeManager.aiRuntimeMap.values.forEach { runTime ->
                runTime.onClientUnbind(client.clientId)
            }
        }
        // The base Service returns false here, so Android will not call onRebind for later binds.
        return super.onUnbind(intent)
    }

    override fun dump(fd: FileDescriptor, writer: PrintWriter, args: Array<out String>?) {
        val printWriter = IndentingPrintWriter(writer)
        LogUtil.debug(TAG, "dump args:${args?.toList()}")
        val supportedDumpTags = RensaLiaServiceBinder.getSupportedDumpTags()
        val defaultDumpTag = RensaLiaServiceBinder.getDefaultDumpTag()
        // Empty args are handled first, so args[0] is safe in the later branches. "client" is
        // tested before tag support, so with no args the output is worker info plus one binder
        // dump per default tag, and an unsupported argument prints the usage line.
        when {
            args == null || args.isEmpty() -> { // 不带任何参数输出默认全部的dump信息
                clientManager.dumpInfo(DumpTags.WORKER, printWriter)
                for (tag: String in defaultDumpTag) {
                    serviceBinder.dump(printWriter, arrayOf(tag))
                }
            }

            args[0] == "client" -> { // 输出Client对应的配置信息
                clientManager.dumpInfo(DumpTags.WORKER, printWriter)
            }

            RensaLiaServiceBinder.isDumpTagSupported(args[0]) -> { // 输出对应Tag的dump信息
                serviceBinder.dump(printWriter, args)
            }

            else -> { // 帮助命令
                printWriter.println(
                    "Usage: adb shell dumpsys activity service RensaLiaService [client | ${
                        supportedDumpTags.joinToString(" | ") {
                            it.lowercase()
                        }
                    }]"
                )
            }
        }
    }

    companion object {
        private const val TAG = "RensaLiaService"
    }
}
