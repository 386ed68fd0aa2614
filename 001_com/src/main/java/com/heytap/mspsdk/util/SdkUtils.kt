/*
 * Gathers unrelated static helpers: removing fields from JSON event payloads, default values for
 * boxed and primitive types, running a shell command and reading its output, click debouncing, a
 * blocking dynamic-host request, Koin scope lookup and module creation, and MD5 hashing.
 * getProcessUserName calls execShellCommand, which reads its result through readStreamToString.
 * lastClickTime is process-wide mutable state shared by every caller of isDuplicateClick, while no
 * method here reads lastCheckTime. Most helpers turn failures into null or an empty string, but
 * md5Hex and getKoinScope throw on their failure paths.
 */
package com.heytap.mspsdk.util

import android.content.ComponentCallbacks
import android.text.TextUtils
import cloud.CloudServiceFactory
import com.oplus.ai.ui.base.util.AppLogger
import com.oplus.nearx.track.internal.record.TrackBean
import com.platform.account.net.netrequest.bean.DynamicHostRequest
import com.platform.account.net.netrequest.bean.DynamicHostResponse
import com.platform.account.net.netrequest.service.CloudInnerService
import com.platform.account.net.netrequest.uc.CoreResponse
import okio.ByteString
import com.oplus.rensalia.base.utils.LogUtil
import app.di.KoinHolder
import org.koin.core.module.Module
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import kotlin.math.abs
import okhttp3.Response
import org.json.JSONObject
import org.koin.android.scope.AndroidScopeComponent
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.scope.Scope

object SdkUtils {
    private const val TAG = "SdkUtils"

    /**
     * Epoch milliseconds of the last accepted click. Only isDuplicateClick reads and writes it,
     * with no synchronization.
     */
    @JvmField
    var lastClickTime: Long = 0
    @JvmField
    var lastCheckTime: Long = 0

    // =========================================================================
    // 通用数据处理工具
    // =========================================================================

    /**
     * 根据配置的字段名列表，移除 TrackBean 中 event_info 内的指定字段
     */
    @JvmStatic
    fun removeEventInfoKeys(keysStr: String, track: TrackBean) {
        // Brackets are stripped only when the first and last characters are both brackets. For
        // example, "[a,b]" becomes "a,b", but "a,b]" is kept as is and its last key keeps the
        // bracket.
        var keys = keysStr
        // 防御性清理格式，去除可能存在的首尾中括号
        if (keys.isNotEmpty() && TextUtils.equals("[", keys[0].toString()) &&
            TextUtils.equals("]", keys[keys.length - 1].toString())) {
            keys = keys.trim().substring(1, keys.length - 1)
        }
        if (keys.isNullOrEmpty()) return

        // Keys must match exactly, so "[a, b]" yields " b" with a leading space. event_info is
        // parsed again for each key, and any parse failure skips that key silently.
        for (k in keys.split(",")) {
            try {
                val jsonObj = JSONObject(track.event_info)
                if (jsonObj.has(k)) {
                    jsonObj.remove(k)
                    track.event_info = jsonObj.toString()
                }
            } catch (e: Exception) {
                // ignore
            }
        }
    }

    /**
     * 默认值获取：返回基本类型及其包装类型的默认值，其余类型返回 null
     */
    @JvmStatic
    fun defaultValueForType(type: Class<*>): Any? {
        // Each primitive check matches only that exact primitive class.
        return when {
            // 包装类型或基本类型
            Int::class.javaObjectType == type || Int::class.javaPrimitiveType!!.isAssignableFrom(type) -> 0
            Long::class.javaObjectType == type || Long::class.javaPrimitiveType!!.isAssignableFrom(type) -> 0L
            Short::class.javaObjectType == type || Short::class.javaPrimitiveType!!.isAssignableFrom(type) -> 0.toShort()
            Char::class.javaObjectType == type || Char::class.javaPrimitiveType!!.isAssignableFrom(type) -> '0'
            Float::class.javaObjectType == type || Float::class.javaPrimitiveType!!.isAssignableFrom(type) -> 0.0f
            Double::class.javaObjectType == type || Double::class.javaPrimitiveType!!.isAssignableFrom(type) -> 0.0
            Byte::class.javaObjectType == type || Byte::class.javaPrimitiveType!!.isAssignableFrom(type) -> 0.toByte()
            Boolean::class.javaObjectType == type || Boolean::class.javaPrimitiveType!!.isAssignableFrom(type) -> false
            else -> null
        }
    }

    /**
     * 同步执行 Shell 命令获取输出
     */
    @JvmStatic
    fun execShellCommand(cmd: String): String? {
        var process: Process? = null
        var inputStream: BufferedInputStream? = null
        var outputStream: BufferedOutputStream? = null
        return try {
            // The command goes to the shell's standard input, not to exec. This lets sh interpret
            // shell syntax such as pipes.
            process = Runtime.getRuntime().exec("sh")
            outputStream = BufferedOutputStream(process.outputStream)
            inputStream = BufferedInputStream(process.inputStream)

            outputStream.write(cmd.toByteArray())
            outputStream.write('\n'.code)
            outputStream.flush()
            // Closing stdin sends end-of-file, so sh exits after the command and waitFor can
            // return.
            outputStream.close()

            process.waitFor()
            // Only standard output is returned; standard error is never read.
            readStreamToString(inputStream)
        } catch (e: Exception) {
            null
        } finally {
            try { outputStream?.close() } catch (e: IOException) { LogUtil.verbose(TAG, e.toString()) }
            try { inputStream?.close() } catch (e: IOException) { LogUtil.verbose(TAG, e.toString()) }
            process?.destroy()
        }
    }

    /**
     * BufferedInputStream 流读取工具
     */
    @JvmStatic
    fun readStreamToString(bis: BufferedInputStream?): String {
        val buffer = ByteArray(512)
        val sb = StringBuilder()
        try {
            var count: Int
            // The loop stops at end of stream, or as soon as a read returns fewer than 512 bytes.
            // Only data up to the first short read is returned. Each chunk is decoded on its own
            // with the platform default charset.
            while (bis!!.read(buffer).also { count = it } > 0) {
                sb.append(String(buffer, 0, count))
                if (count < 512) break
            }
        } catch (e: Exception) {
            LogUtil.verbose(TAG, e.toString())
        }
        return sb.toString()
    }

    /**
     * 获取当前进程的用户名，默认格式：u0_a...
     */
    @JvmStatic
    fun getProcessUserName(): String? {
        return try {
            val cmdLine = execShellCommand("cat /proc/self/cgroup")
            if (cmdLine.isNullOrEmpty()) return null

            // The last "uid" and "/pid" markers in the cgroup output bound the numeric uid.
            val idxUid = cmdLine.lastIndexOf("uid")
            val idxPid = cmdLine.lastIndexOf("/pid")
            if (idxUid < 0) return null

            // If "/pid" is missing, the slice runs to the end of the output, and the newline
            // removal below strips any trailing line break.
            val endIdx = if (idxPid > 0) idxPid else cmdLine.length
            // Example: for output ending "uid_10123/pid_456", the +4 skips "uid" plus one
            // separator, and the slice stops at "/pid". That gives "10123", then 10123 - 10000 =
            // 123, so the name is u0_a123.
            var uidStr = cmdLine.substring(idxUid + 4, endIdx)
            uidStr = uidStr.replace("\n", "")

            if (uidStr.isNullOrEmpty()) return null

            // A leftover character such as a carriage return or separator makes the method return
            // null before toInt is reached.
            for (c in uidStr) {
                if (!Character.isDigit(c)) return null
            }

            // 由 uid 换算为 u0_aN 格式的用户名
            String.format("u0_a%d", uidStr.toInt() - 10000)
        } catch (e: Exception) {
            LogUtil.verbose(TAG, e.toString())
            null
        }
    }

    // =========================================================================
    // 业务辅助方法
    // =========================================================================

    /**
     * 点击防抖判断 (1000ms 内的再次点击视为重复点击)
     */
    @JvmStatic
    fun isDuplicateClick(): Boolean {
        val currentTimeMillis = System.currentTimeMillis()
        // Because of abs, a clock set back by less than a second also counts as a duplicate. The
        // time is stored only for accepted clicks. With clicks at 5000, 5600 and 6100 ms, the
        // second is rejected and the third is accepted, since it is 1100 ms after the first.
        if (abs(currentTimeMillis - lastClickTime) < 1000L) {
            AppLogger.log("DoubleClickCheckUtil", "isDuplicateClick")
            return true
        } else {
            lastClickTime = currentTimeMillis
            return false
        }
    }

    /**
     * 拉取动态域名配置 (同步网络请求)
     */
    @JvmStatic
    fun fetchDynamicHostConfig(appId: String): DynamicHostResponse? {
        var response: retrofit2.Response<*>? = null
        val request = DynamicHostRequest()
        // The request blocks the calling thread. Only IOException is caught, which leaves response
        // null. Other failures from creating the service or running the call propagate to the
        // caller.
        try {
            // 获取 CloudInnerService 并同步执行请求
            response = (CloudServiceFactory.createCloudService(appId) as CloudInnerService)
                    .getDynamicHostConfig(request).execute()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // 响应为空时直接返回
        if (response == null) {
            LogUtil.e("CloudRepository", "getDynamicHostConfig, response is null")
            return null
        }

        LogUtil.e("CloudRepository", "getDynamicHostConfig, response = $response")

        val rawResponse: Response = response.raw()
        // A non-2xx status returns null without reading the body. A 2xx response with a null body
        // also returns null.
        if (rawResponse.isSuccessful) {
            val body = response.body() as CoreResponse<*>?
            if (body == null) {
                LogUtil.e("CloudRepository", "getDynamicHostConfig, responseBody is null")
                return null
            }

            LogUtil.e("CloudRepository", "getDynamicHostConfig, responseBody = $rawResponse")

            // 业务逻辑: 提取 <DynamicHostResponse>
            return body.data as DynamicHostResponse?
        }

        return null
    }

    /**
     * 获取生命周期的 Scope (常服组件与 Koin 组件)
     */
    @JvmStatic
    @OptIn(KoinInternalApi::class)
    fun getKoinScope(obj: ComponentCallbacks): Scope {
        // AndroidScopeComponent is checked first, so an object that implements both scope
        // interfaces gets its Android scope. A plain KoinComponent falls back to its own root
        // scope. Any other object uses the global holder, which throws if Koin has not been
        // started.
        return when (obj) {
            is AndroidScopeComponent -> obj.scope
            is KoinScopeComponent -> obj.scope
            is KoinComponent -> obj.getKoin().scopeRegistry.rootScope
            else -> (KoinHolder.koin
                    ?: throw IllegalStateException("KoinApplication has not been started")).scopeRegistry.rootScope
        }
    }

    // =========================================================================
    // 底层内部辅助方法
    // =========================================================================

    /**
     * MD5 转换辅助
     */
    @JvmStatic
    fun md5Hex(s: String?): String? {
        if (s == null) {
            LogUtil.d("MD5Util", "md5Hex s is null")
            return null
        }

        return try {
            // The digest of the UTF-8 bytes is 16 bytes, which ByteString.hex renders as 32
            // lowercase hexadecimal characters.
            val bytes = MessageDigest.getInstance("MD5").digest(s.toByteArray(charset("UTF-8")))
            if (bytes != null && bytes.isNotEmpty()) {
                ByteString.of(*bytes).hex()
            } else {
                null
            }
        } catch (e: NoSuchAlgorithmException) {
            // Every Java platform must support MD5 and UTF-8, so these checked exceptions are
            // treated as impossible and rethrown as errors.
            throw AssertionError(e)
        } catch (e: UnsupportedEncodingException) {
            throw AssertionError(e)
        }
    }


    /**
     * 创建模块并执行模块声明
     */
    @JvmStatic
    fun createKoinModule(moduleDeclaration: Module.() -> Unit): Module {
        // The module is only built here. Its declarations take effect once the caller loads it
        // into a Koin application.
        val module = Module(false)
        moduleDeclaration.invoke(module)
        return module
    }

}
