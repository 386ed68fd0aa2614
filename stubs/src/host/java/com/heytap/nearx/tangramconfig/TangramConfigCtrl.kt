/*
 * Stand-in for the cloud config SDK's controller com.heytap.nearx.tangramconfig.TangramConfigCtrl,
 * which no registry serves: it fetches config files from the config server that the area host
 * names into its config directory and serves them from there, one file per config code. A source's
 * query goes through the SDK's own query executor (QueryExecutor, first commit), which hears each
 * change of the code's state from its trace and reads the config again: kind 2 answers with the
 * file itself, any other kind with the entries of the file's JSON array read into the type the
 * source asks for (a list, or the first entry). An update check with no server reports
 * ServerUnreachable and fails each code that holds nothing; otherwise it reports StartImmediately
 * and, on its own thread, asks GET <server>/<productId>/<configCode> for each config code, sending
 * the MD5 of the file it holds as If-None-Match. A 200 answer whose body has the MD5 its ETag gives
 * replaces the file (the code's state becomes success); 304, an error or a wrong MD5 keeps the file
 * it has (failed when it has none). Progress goes to the update callback after each code, 100 at
 * the end. A config code that the controller is not yet tracking is added by create and fetched at
 * once. It compiles with 001_com because it hands on to that part's QueryExecutor.
 */
package com.heytap.nearx.tangramconfig

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.heytap.common.LogLevel
import com.heytap.common.Logger
import com.heytap.nearx.tangramconfig.api.CheckUpdateStatus
import com.heytap.nearx.tangramconfig.api.EntityConverter
import com.heytap.nearx.tangramconfig.api.EntityProvider
import com.heytap.nearx.tangramconfig.api.IIdProvider
import com.heytap.nearx.tangramconfig.bean.CheckupdateInfo
import com.heytap.nearx.tangramconfig.bean.ConfigTrace
import com.heytap.nearx.tangramconfig.bean.ConfigVersionInfo
import com.heytap.nearx.tangramconfig.bean.CoreEntity
import com.heytap.nearx.tangramconfig.bean.EntityQueryParams
import com.heytap.nearx.tangramconfig.bean.STATE_EXIST
import com.heytap.nearx.tangramconfig.bean.STATE_FAILED
import com.heytap.nearx.tangramconfig.bean.STATE_LOADING
import com.heytap.nearx.tangramconfig.bean.STATE_SUCCESS
import com.heytap.nearx.tangramconfig.device.ApkBuildInfo
import com.heytap.nearx.tangramconfig.impl.AbsConfigUpdateOberver
import com.heytap.nearx.tangramconfig.impl.EntityDBProvider
import com.heytap.nearx.tangramconfig.impl.EntityFileProvider
import com.heytap.nearx.tangramconfig.impl.IDataWrapper
import com.heytap.nearx.tangramconfig.impl.QueryExecutor
import com.heytap.nearx.tangramconfig.observable.Observable
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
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
    val logger = Logger(builder.logLevel, builder.logHook)
    private val configCodes = CopyOnWriteArraySet(builder.defaultConfigs)
    private val codeTypes = ConcurrentHashMap<String, Int>()
    private val traces = ConcurrentHashMap<String, ConfigTrace>()
    private val http = OkHttpClient()
    private val updates: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, UPDATE_THREAD).apply { isDaemon = true } }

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
        codeTypes[configCode] = kind
        if (configCodes.add(configCode)) {
            trace(configCode).moveTo(STATE_LOADING)
            updates.execute { fetch(builder.areaHost?.host(), configCode) }
        }
        val handler = InvocationHandler { proxy, method, args ->
            if (method.declaringClass == Any::class.java) {
                when (method.name) {
                    "equals" -> proxy === args?.get(0)
                    "hashCode" -> System.identityHashCode(proxy)
                    else -> "${service.simpleName}($configCode)"
                }
            } else {
                query(configCode, (method.genericReturnType as ParameterizedType).actualTypeArguments[0], false)
            }
        }
        return service.cast(Proxy.newProxyInstance(service.classLoader, arrayOf(service), handler))
    }

    fun from(configCode: String): ConfigQuery = ConfigQuery(configCode)

    inner class ConfigQuery(private val configCode: String) {
        fun <T> observableList(entity: Class<T>): Observable<List<T>> = query(configCode, entity, true)
    }

    private fun <R> query(configCode: String, entityType: Type, isList: Boolean): R =
        QueryExecutor.newQuery<Any>(this, configCode, true).queryEntities(EntityQueryParams(configCode, entityType, isList), IDataWrapper.default)

    fun trace(configCode: String): ConfigTrace = traces.getOrPut(configCode) { ConfigTrace(configCode, File(configDir, configCode).isFile) }

    /** The controller reads what it holds as each code's trace is made, so it is ready from the start. */
    fun isInitialized() = true

    /** A query hears the config held as soon as it subscribes, without waiting for a fetch. */
    fun getFireUntilFetched() = false

    /** The kind that [create] was given for [configCode]; a code read only as a list holds entries (1). */
    fun getConfigsCodeType(configCode: String) = codeTypes[configCode] ?: 1

    fun newEntityProvider(configCode: String, codeType: Int): EntityProvider<*> =
        File(configDir, configCode).let { if (codeType == 2) EntityFileProvider(it) else EntityDBProvider(it) }

    fun entityConverter(entityClass: Class<*>, entityType: Type): EntityConverter<*, *>? =
        if (entityClass == CoreEntity::class.java) EntityConverter<CoreEntity, Any?> { Gson().fromJson(it.fields, entityType) } else null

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
        val codes = configCodes.toList()
        if (server == null) {
            logger.log(LogLevel.LEVEL_WARNING, TAG, "checkUpdate $codes for ${builder.productId}: no config server set")
            builder.updateCallback?.onCheckUpdateStatus(CheckUpdateStatus.ServerUnreachable)
            codes.forEach { fetch(null, it) }
            return false
        }
        codes.forEach { trace(it).moveTo(STATE_LOADING) }
        builder.updateCallback?.onCheckUpdateStatus(CheckUpdateStatus.StartImmediately)
        updates.execute {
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

    private fun fetch(server: HttpUrl?, configCode: String) {
        val file = File(configDir, configCode)
        val failure = if (server == null) "no config server set" else try {
            val request = Request.Builder()
                .url(server.newBuilder().addPathSegment(builder.productId).addPathSegment(configCode).build())
                .apply { if (file.isFile) header("If-None-Match", "\"${md5(file.readBytes())}\"") }
                .build()
            http.newCall(request).execute().use { response ->
                val body = response.body?.bytes()
                val etag = response.header("ETag")?.removePrefix("W/")?.trim('"')
                when {
                    response.code == 304 -> "not modified"
                    !response.isSuccessful || body == null -> "server answered ${response.code}"
                    !md5(body).equals(etag, ignoreCase = true) -> "MD5 differs from ETag $etag"
                    else -> {
                        configDir.mkdirs()
                        val part = File(configDir, "$configCode.part")
                        part.writeBytes(body)
                        Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
                        null
                    }
                }
            }
        } catch (e: IOException) {
            e.toString()
        }
        if (failure == null) {
            logger.log(LogLevel.LEVEL_DEBUG, TAG, "config $configCode fetched into ${file.absolutePath}")
            trace(configCode).moveTo(STATE_SUCCESS)
        } else {
            logger.log(LogLevel.LEVEL_WARNING, TAG, "config $configCode: $failure, keeps the one it has")
            trace(configCode).moveTo(if (file.isFile) STATE_EXIST else STATE_FAILED, failure)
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
