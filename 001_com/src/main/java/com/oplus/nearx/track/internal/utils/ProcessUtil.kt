/*
 * Resolves the current process name through a chain of fallbacks and caches the first non-empty
 * result in a volatile field. getSimpleProcessName and isMainProcess both build on getProcessName,
 * and isMainProcess is computed only once. An empty result is not cached, so later calls run the
 * whole chain again.
 */
package com.oplus.nearx.track.internal.utils

import com.oplus.nearx.track.internal.utils.LogUtil.logger
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Process
import android.text.TextUtils
import com.oplus.nearx.track.internal.common.content.AppContextProvider
import java.io.BufferedReader
import java.io.FileReader

/**
 * 进程相关的工具类
 */
object ProcessUtil {
    @Volatile
    private var processNameCache = ""

    /**
     * 获取进程的简要名（:及其之后的部分，若不含有:号，直接使用全名。
     * 获取进程简要名后使用_替代进程名中的冒号
     *
     * 返回结果如：com.xxx.xxx.xxx:push则返回push
     * 返回结果如：com.xxx.xxx.xxx则返回com.xxx.xxx.xxx
     */
    fun getSimpleProcessName(): String {
        // "com.a.b:push:x" becomes "push_x", while a name with no colon, or a colon at index 0, is
        // returned whole.
        val oldName: String = getProcessName()

        return try {
            // 检查是否多进程
            val indexOfColon = oldName.indexOf(":")

            if (indexOfColon > 0) {
                oldName.substring(indexOfColon + 1).replace(":".toRegex(), "_")
            } else {
                oldName
            }
        } catch (e: Throwable) {
            oldName
        }
    }

    /**
     * 获取进程名，依次尝试 Application、ActivityThread、/proc/pid/cmdline 与 runningAppProcesses。
     */
    fun getProcessName(): String {
        if (!TextUtils.isEmpty(processNameCache)) {
            return processNameCache
        }
        // Each fallback below runs only while the cache is still empty, so a value from an earlier
        // step is never replaced.
        var processName: String? = Application.getProcessName()

        processName?.also {
            logger.v("TrackExt", "ProcessName get by Application is $it", null)
        }
        processNameCache = processName ?: ""
        if (TextUtils.isEmpty(processNameCache)) {
            processNameCache = try {
                val clazz = Class.forName(
                    "android.app.ActivityThread", false, Application::class.java.classLoader
                )
                // Reflective call to the static currentProcessName of ActivityThread. A non-String
                // result or any throwable yields an empty string.
                val method = clazz.getDeclaredMethod("currentProcessName")
                method.isAccessible = true
                val arg = method.invoke(null)
                if (arg is String) {
                    arg.toString()
                } else {
                    ""
                }
            } catch (e: Throwable) {
                ""
            }
            if (processNameCache.isNotEmpty()) {
                logger.v("TrackExt", "ProcessName get by ActivityThread is $processNameCache", null)
            }
        }
        if (TextUtils.isEmpty(processNameCache)) {
            processNameCache = readProcessCmdline()
            if (processNameCache.isNotEmpty()) {
                logger.v("TrackExt", "ProcessName get by Cmd is $processNameCache", null)
            }
        }
        if (TextUtils.isEmpty(processNameCache)) {
            // The package name is the default here and is replaced only when a running process
            // with this pid is found, including when the process list lookup throws.
            processName = AppContextProvider.getContext().packageName
            try {
                val pid = Process.myPid()
                val am =
                    AppContextProvider.getContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

                for (info in am.runningAppProcesses) {
                    if (info.pid == pid) {
                        processName = info.processName
                        break
                    }
                }
            } catch (e: Throwable) {
                // 获取失败时使用包名
            }
            logger.v("TrackExt", "get ProcessName by runningAppProcesses is $processName", null)
            processNameCache = processName ?: ""
        }
        return processNameCache
    }

    /**
     * Compares the package name with the resolved process name, so a process such as "pkg:push" is
     * not the main one.
     */
    val isMainProcess by lazy {
        AppContextProvider.getContext().packageName == getProcessName()
    }

    private fun readProcessCmdline(): String {
        var reader: BufferedReader? = null
        return try {
            reader = BufferedReader(FileReader("/proc/" + Process.myPid() + "/cmdline"))
            // An empty file yields null, which the non-null declaration rejects with an exception,
            // so the catch returns an empty string.
            var processName: String = reader.readLine()
            if (!TextUtils.isEmpty(processName)) {
                // Trimming every character up to space strips NUL separators and whitespace from
                // both ends of the line.
                processName = processName.trim { it <= ' ' }
            }
            processName
        } catch (throwable: Exception) {
            throwable.printStackTrace()
            ""
        } finally {
            try {
                // Close failures are ignored so they cannot replace the returned name.
                reader?.close()
            } catch (exception: Exception) {
            }
        }
    }
}
