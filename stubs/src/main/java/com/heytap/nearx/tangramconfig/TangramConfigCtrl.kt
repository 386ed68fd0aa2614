/*
 * Stand-in for the cloud config SDK's controller com.heytap.nearx.tangramconfig.TangramConfigCtrl,
 * which no registry serves: it fetches config files from the config server that the area host
 * names into its config directory and serves them from there, one file per config code: the file
 * itself (kind 2), or its JSON read into the type the source asks for. An update check with no
 * server reports ServerUnreachable; otherwise it reports StartImmediately and, on its own thread,
 * asks GET <server>/<productId>/<configCode> for each config code, sending the MD5 of the file it
 * holds as If-None-Match. A 200 answer whose body has the MD5 its ETag gives replaces the file;
 * 304, an error or a wrong MD5 keeps the file it has. Progress goes to the update callback after
 * each code, 100 at the end. A query made while an update runs is answered when the update ends.
 * A config code that the controller is not yet tracking is added by create, and fetched when its
 * source is first read.
 */
package com.heytap.nearx.tangramconfig

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.heytap.common.LogLevel
import com.heytap.common.Logger
import com.heytap.nearx.tangramconfig.api.CheckUpdateStatus
import com.heytap.nearx.tangramconfig.api.IIdProvider
import com.heytap.nearx.tangramconfig.bean.CheckupdateInfo
import com.heytap.nearx.tangramconfig.bean.ConfigVersionInfo
import com.heytap.nearx.tangramconfig.device.ApkBuildInfo
import com.heytap.nearx.tangramconfig.impl.AbsConfigUpdateOberver
import com.heytap.nearx.tangramconfig.observable.Observable
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.lang.reflect.InvocationHandler
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Proxy
import java.lang.reflect.Type
import java.util.concurrent.CopyOnWriteArraySet

class TangramConfigCtrl private constructor(private val builder: Builder, context: Context) {
    private val configDir = File(builder.configDir ?: context.filesDir.absolutePath)
    private val logger = Logger(builder.logLevel, builder.logHook)
    private val configCodes = CopyOnWriteArraySet(builder.defaultConfigs)
    private val http = OkHttpClient()
    private val updates: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, UPDATE_THREAD).apply { isDaemon = true } }

    @Volatile
    private var lastUpdate: Future<*>? = null

    @Volatile
    var gatewayUpdate = builder.gatewayUpdate
        private set

    @Volatile
    var randomTimeRequest = true
        private set

    @Volatile
    var intervalTimeDisabled = false
        private set

    /**
     * Every method of [service] returns an Observable of the config [configCode].
     */
    fun <T> create(service: Class<T>, configCode: String, kind: Int): T {
        val added = configCodes.add(configCode)
        val handler = InvocationHandler { proxy, method, args ->
            if (method.declaringClass == Any::class.java) {
                when (method.name) {
                    "equals" -> proxy === args?.get(0)
                    "hashCode" -> System.identityHashCode(proxy)
                    else -> "${service.simpleName}($configCode)"
                }
            } else {
                val valueType = (method.genericReturnType as ParameterizedType).actualTypeArguments[0]
                Observable({
                    if (added) builder.areaHost?.host()?.let { fetch(it, configCode) }
                    read(configCode, if (kind == 2) File::class.java else valueType)
                })
            }
        }
        return service.cast(Proxy.newProxyInstance(service.classLoader, arrayOf(service), handler))
    }

    fun from(configCode: String): ConfigQuery = ConfigQuery(configCode)

    inner class ConfigQuery(private val configCode: String) {
        @Suppress("UNCHECKED_CAST")
        fun <T> observableList(entity: Class<T>): Observable<List<T>> =
            Observable({ read(configCode, TypeToken.getParameterized(List::class.java, entity).type) as List<T>? })
    }

    private fun read(configCode: String, type: Type): Any? {
        if (Thread.currentThread().name != UPDATE_THREAD) {
            runCatching { lastUpdate?.get() }
        }
        val file = File(configDir, configCode)
        if (!file.isFile) {
            logger.log(LogLevel.LEVEL_WARNING, TAG, "config $configCode is not in $configDir")
            throw FileNotFoundException("config $configCode not fetched")
        }
        logger.log(LogLevel.LEVEL_DEBUG, TAG, "read config $configCode from ${file.absolutePath}")
        return if (type == File::class.java) file else file.reader().use { Gson().fromJson<Any?>(it, type) }
    }

    /**
     * The version of a config is the time its file was written, in seconds; Int.MIN_VALUE when it
     * has none.
     */
    fun configCodeVersion(configCode: String): Pair<String, Int> {
        val file = File(configDir, configCode)
        return configCode to if (file.isFile) (file.lastModified() / 1000).toInt() else Int.MIN_VALUE
    }

    fun mergeConfigs(codes: MutableList<String>) {
        configCodes.addAll(codes)
    }

    fun checkUpdate(): Boolean {
        val server = builder.areaHost?.host()
        if (server == null) {
            logger.log(LogLevel.LEVEL_WARNING, TAG, "checkUpdate $configCodes for ${builder.productId}: no config server set")
            builder.updateCallback?.onCheckUpdateStatus(CheckUpdateStatus.ServerUnreachable)
            return false
        }
        val codes = configCodes.toList()
        builder.updateCallback?.onCheckUpdateStatus(CheckUpdateStatus.StartImmediately)
        lastUpdate = updates.submit {
            codes.forEachIndexed { i, code ->
                fetch(server, code)
                builder.updateCallback?.onConfigUpdateProgress(
                    CheckupdateInfo(codes, (i + 1) * 100 / codes.size),
                    ConfigVersionInfo(codes.associate { configCodeVersion(it) })
                )
            }
        }
        return true
    }

    private fun fetch(server: HttpUrl, configCode: String) {
        val file = File(configDir, configCode)
        val request = Request.Builder()
            .url(server.newBuilder().addPathSegment(builder.productId).addPathSegment(configCode).build())
            .apply { if (file.isFile) header("If-None-Match", "\"${md5(file.readBytes())}\"") }
            .build()
        try {
            http.newCall(request).execute().use { response ->
                val body = response.body?.bytes()
                val etag = response.header("ETag")?.removePrefix("W/")?.trim('"')
                when {
                    response.code == 304 -> logger.log(LogLevel.LEVEL_DEBUG, TAG, "config $configCode not modified")
                    !response.isSuccessful || body == null ->
                        logger.log(LogLevel.LEVEL_WARNING, TAG, "config $configCode: server answered ${response.code}, keeps the old one")
                    !md5(body).equals(etag, ignoreCase = true) ->
                        logger.log(LogLevel.LEVEL_WARNING, TAG, "config $configCode: MD5 differs from ETag $etag, keeps the old one")
                    else -> {
                        configDir.mkdirs()
                        val part = File(configDir, "$configCode.part")
                        part.writeBytes(body)
                        Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
                        logger.log(LogLevel.LEVEL_DEBUG, TAG, "config $configCode fetched into ${file.absolutePath}")
                    }
                }
            }
        } catch (e: IOException) {
            logger.log(LogLevel.LEVEL_WARNING, TAG, "config $configCode not fetched, keeps the old one: $e")
        }
    }

    private fun md5(bytes: ByteArray) = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

    fun setGatewayUpdate(enable: Boolean) {
        gatewayUpdate = enable
    }

    fun setEnableRandomTimeRequest(enable: Boolean) {
        randomTimeRequest = enable
    }

    fun disableIntervalTime(disable: Boolean) {
        intervalTimeDisabled = disable
    }

    fun destroy() {
        configCodes.clear()
        updates.shutdown()
    }

    class Builder {
        internal var productId = ""
        internal var env = Env.RELEASE
        internal var buildInfo: ApkBuildInfo? = null
        internal var areaHost: DynamicAreaHost? = null
        internal var logHook: Logger.LogHook? = null
        internal var configDir: String? = null
        internal var idProvider: IIdProvider? = null
        internal var logLevel = LogLevel.LEVEL_WARNING
        internal var defaultConfigs: List<String> = emptyList()
        internal var updateCallback: AbsConfigUpdateOberver? = null
        internal var gatewayUpdate = false

        fun productId(productId: String) = apply { this.productId = productId }

        fun apiEnv(env: Env) = apply { this.env = env }

        fun setBuildInfo(buildInfo: ApkBuildInfo) = apply { this.buildInfo = buildInfo }

        fun areaHost(areaHost: DynamicAreaHost) = apply { this.areaHost = areaHost }

        fun logHook(logHook: Logger.LogHook) = apply { this.logHook = logHook }

        fun configDir(configDir: String) = apply { this.configDir = configDir }

        fun setProvider(idProvider: IIdProvider) = apply { this.idProvider = idProvider }

        fun logLevel(logLevel: LogLevel) = apply { this.logLevel = logLevel }

        fun setDefaultConfigs(configs: List<String>) = apply { defaultConfigs = configs }

        fun updateCallback(observer: AbsConfigUpdateOberver) = apply { updateCallback = observer }

        fun setGatewayUpdate() = apply { gatewayUpdate = true }

        fun build(context: Context) = TangramConfigCtrl(this, context)
    }

    private companion object {
        const val TAG = "TangramConfigCtrl"
        const val UPDATE_THREAD = "TangramConfigUpdate"
    }
}
