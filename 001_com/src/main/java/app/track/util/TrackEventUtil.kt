/*
 * Helpers for a tracking-event store and the network layer around it. parseTrackEvent, toJson,
 * getEventClass, getNetType and getUploadType map between JSON, the upload and network type codes,
 * and five entity classes: realtime, timing all-net or Wi-Fi, and hash all-net or Wi-Fi. The hash
 * helpers size power-of-two tables and scramble hash codes, and the SQLite helper closes an open
 * transaction. The remaining helpers handle screen size, guarded activity start and string
 * masking. createCloudService builds an OkHttp client with header, host and logging interceptors
 * and returns a Retrofit-backed CloudInnerService.
 */
package app.track.util

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.WindowManager
import androidx.sqlite.db.SupportSQLiteDatabase
import app.account.interceptors.CloudHostConfigInterceptor
import app.account.interceptors.CloudReplaceHostInterceptor
import app.account.interceptors.HeaderInterceptor
import com.garberex.appcompat.animation.DefaultBizHeaderManager
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.nearx.track.internal.common.DataType
import com.oplus.nearx.track.internal.common.EventNetType
import com.oplus.nearx.track.internal.common.UploadType
import com.oplus.nearx.track.internal.storage.db.app.track.entity.TrackEventAllNet
import com.oplus.nearx.track.internal.storage.db.app.track.entity.TrackEventHashAllNet
import com.oplus.nearx.track.internal.storage.db.app.track.entity.TrackEventHashWifi
import com.oplus.nearx.track.internal.storage.db.app.track.entity.TrackEventRealTime
import com.oplus.nearx.track.internal.storage.db.app.track.entity.TrackEventWifi
import com.oplus.nearx.track.internal.utils.LogUtil as TrackLogUtil
import com.platform.account.net.NetGlobals
import com.platform.account.net.app.AppEnv
import com.platform.account.net.netrequest.converter.CloudGsonConverterFactory
import com.platform.account.net.netrequest.interceptor.CloudLoggingInterceptor
import com.platform.account.net.netrequest.service.CloudInnerService
import trackevent.TrackEventEntity
import netservice.InstanceHolder
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import org.json.JSONObject
import retrofit2.Retrofit
import java.util.concurrent.TimeUnit
import logging.DebugLog

/**
 * 计算哈希表大小: 取不小于 2 的最高位 2 的幂, 超过负载因子时翻倍, 溢出时取 1 shl 30
 */
fun calculateTableSize(initialCapacity: Int, loadFactor: Double): Int {
    // Clamps the capacity to at least 2, then takes the largest power of two not above it, so an
    // initialCapacity of 0 or 1 starts at 2.
    val capacity = Math.max(initialCapacity, 2)
    val highestOneBit = Integer.highestOneBit(capacity)
    // Doubles when the capacity exceeds loadFactor times that power, truncated to Int. Capacity 3
    // with loadFactor 0.75 gives power 2 and threshold 1, so the result is 4. Capacity 2 with
    // loadFactor 1.0 stays 2.
    return if (capacity > (loadFactor * highestOneBit).toInt()) {
        val delta = highestOneBit shl 1
        // Shifting 1 shl 30 left gives Int.MIN_VALUE, so a non-positive doubling is capped at 1
        // shl 30.
        if (delta <= 0) 1 shl 30 else delta
    } else {
        highestOneBit
    }
}

/**
 * 每个字节与 0x08 异或, 为空时返回空串
 */
fun xorString(data: String?): String = if (TextUtils.isEmpty(data)) {
    ""
} else {
    // Bytes come from the platform default charset, and the String constructor below decodes with
    // it too. XOR with the same mask twice restores the bytes, so one call masks and a second call
    // unmasks.
    val byteArray = data!!.toByteArray()
    val size = byteArray.size
    for (i in 0 until size) {
        byteArray[i] = (byteArray[i].toInt() xor 0x08).toByte()
    }
    String(byteArray)
}

/**
 * 事务进行中时结束事务, 忽略异常
 */
fun SupportSQLiteDatabase.endTransactionSafety() {
    try {
        // Checked first because endTransaction with no open transaction throws. If
        // setTransactionSuccessful was not called, ending the transaction rolls it back.
        if (this.inTransaction())
            this.endTransaction()
    } catch (e: Throwable) {
    }
}

/**
 * 对哈希值做扰动: 乘常量, 循环左移 15 位, 再乘常量
 */
fun hashInt(h: Int): Int {
    // Int multiplication wraps on overflow, spreading the bits over the whole Int range.
    // hashInt(0) is 0, since zero stays zero through both multiplications and the rotate.
    var h = h
    h *= -0x3361d2af
    h = Integer.rotateLeft(h, 15)
    h *= 0x1b873593
    return h
}

/**
 * 对象哈希值的扰动, null 按 0 处理
 */
fun hashObject(obj: Any?): Int {
    // A null object hashes to 0, the same as an object whose hashCode is 0.
    return hashInt(obj?.hashCode() ?: 0)
}

/**
 * 将 json 解析为对应上传类型和网络类型的事件, 解析失败或上传类型无效时返回 null
 */
fun parseTrackEvent(jsonString: String): TrackEventEntity? {
    return try {
        val jsonObject = JSONObject(jsonString)
        // Missing keys fall back: _id, eventTime and encryptType to 0, data to an empty string,
        // and the other keys to the defaults given.
        val rowId = jsonObject.optLong("_id")
        val originData = jsonObject.optString("data")
        val eventTime = jsonObject.optLong("eventTime")
        val netType = jsonObject.optInt("netType", EventNetType.NET_TYPE_ALL_NET.value())
        val uploadType = jsonObject.optInt("uploadType", UploadType.TIMING.value())
        val encryptType = jsonObject.optInt("encryptType")
        val dataType = jsonObject.optInt("dataType", DataType.BIZ.value())
        val eventCacheStatus = jsonObject.optInt("eventCacheStatus", 0)
        // Any netType other than the all-net value, including an unknown code, selects a Wi-Fi
        // class below.
        val isAllNet = netType == EventNetType.NET_TYPE_ALL_NET.value()
        // Realtime events ignore netType. For example, uploadType HASH with a Wi-Fi netType yields
        // TrackEventHashWifi.
        if (uploadType == UploadType.REALTIME.value()) {
            TrackEventRealTime(
                rowId, originData, eventTime, encryptType = encryptType,
                dataType = dataType, eventCacheStatus = eventCacheStatus
            )
        } else if (uploadType == UploadType.TIMING.value()) {
            if (isAllNet) {
                TrackEventAllNet(
                    rowId, originData, eventTime, encryptType = encryptType,
                    dataType = dataType, eventCacheStatus = eventCacheStatus
                )
            } else {
                TrackEventWifi(
                    rowId, originData, eventTime, encryptType = encryptType,
                    dataType = dataType, eventCacheStatus = eventCacheStatus
                )
            }
        } else if (uploadType == UploadType.HASH.value()) {
            if (isAllNet) {
                TrackEventHashAllNet(
                    rowId, originData, eventTime, encryptType = encryptType,
                    dataType = dataType, eventCacheStatus = eventCacheStatus
                )
            } else {
                TrackEventHashWifi(
                    rowId, originData, eventTime, encryptType = encryptType,
                    dataType = dataType, eventCacheStatus = eventCacheStatus
                )
            }
        } else {
            TrackLogUtil.logger.w("TrackExt", "return null uploadType=[$uploadType] is wrong")
            null
        }
    } catch (t: Throwable) {
        // Malformed JSON makes the JSONObject constructor throw, and that ends here as null, as
        // does any failure in an entity constructor.
        null
    }
}

/**
 * 根据事件 class 返回网络类型, 未知 class 按全网络处理
 */
fun getNetType(clazz: Class<*>): Int = when (clazz) {
    // when compares classes by equality, so a subclass of one of these entities falls to the else
    // branch.
    TrackEventRealTime::class.java -> {
        EventNetType.NET_TYPE_ALL_NET.value()
    }
    TrackEventHashWifi::class.java -> {
        EventNetType.NET_TYPE_WIFI.value()
    }
    TrackEventHashAllNet::class.java -> {
        EventNetType.NET_TYPE_ALL_NET.value()
    }
    TrackEventWifi::class.java -> {
        EventNetType.NET_TYPE_WIFI.value()
    }
    TrackEventAllNet::class.java -> {
        EventNetType.NET_TYPE_ALL_NET.value()
    }
    else -> {
        TrackLogUtil.logger.w("TrackExt", "return all_net when clazz=[$clazz] is wrong")
        EventNetType.NET_TYPE_ALL_NET.value()
    }
}

/**
 * 获取屏幕最大窗口高度
 */
fun Context.getScreenHeight(): Int {
    val windowManager = this.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    // maximumWindowMetrics needs API level 30. It reports the largest bounds a window may take on
    // the display, not the current window's size.
    val realScreenHeight: Int = windowManager.maximumWindowMetrics.bounds.height()
    DebugLog.log("DisplayUtil", "realScreenHeight = $realScreenHeight")
    return realScreenHeight
}

/**
 * 获取屏幕最大窗口宽度
 */
fun Context.getScreenWidth(): Int {
    val windowManager = this.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val realScreenWidth: Int = windowManager.maximumWindowMetrics.bounds.width()
    DebugLog.log("DisplayUtil", "realScreenWidth = $realScreenWidth")
    return realScreenWidth
}

/**
 * 根据事件 class 返回上传类型, 未知 class 按定时上传处理
 */
fun getUploadType(clazz: Class<*>): Int = when (clazz) {
    // Together with getNetType, this recovers both codes that getEventClass maps from, given an
    // entity class.
    TrackEventRealTime::class.java -> {
        UploadType.REALTIME.value()
    }
    TrackEventHashAllNet::class.java -> {
        UploadType.HASH.value()
    }
    TrackEventHashWifi::class.java -> {
        UploadType.HASH.value()
    }
    TrackEventAllNet::class.java -> {
        UploadType.TIMING.value()
    }
    TrackEventWifi::class.java -> {
        UploadType.TIMING.value()
    }
    else -> {
        TrackLogUtil.logger.w("TrackExt", "return TIMING when clazz=[$clazz] is wrong")
        UploadType.TIMING.value()
    }
}

/**
 * 启动 Activity, 失败时只打印日志
 */
fun Context.startActivitySafe(intent: Intent) {
    // runCatching also catches ActivityNotFoundException or SecurityException, so the caller gets
    // no signal that nothing started.
    runCatching { startActivity(intent) }
        .onFailure {
            LogUtil.d("ExtensionUtil", "startActivitySafe onFailure: $it")
        }
}

/**
 * 构建带请求头、域名和日志拦截器的 OkHttpClient, 并创建 CloudInnerService
 */
fun createCloudService(baseUrl: String):
        CloudInnerService {
    // Lazily creates the shared InstanceHolder once. The second null check inside the lock stops
    // two threads that both passed the first check from each creating one.
    if (InstanceHolder.instance == null) {
        synchronized(InstanceHolder::class.java) {
            if (InstanceHolder.instance == null) {
                InstanceHolder.instance = InstanceHolder()
            }
        }
    }
    InstanceHolder.instance!!
    val interceptors = ArrayList<Interceptor>()
    // 未配置时使用默认的请求头管理
    val bizHeaderManager = NetGlobals.appConfig?.bizHeaderManager ?: DefaultBizHeaderManager()
    val headerInterceptor = HeaderInterceptor(NetGlobals.context, bizHeaderManager)
    val hostConfigInterceptor = CloudHostConfigInterceptor()
    val replaceHostInterceptor = CloudReplaceHostInterceptor()
    val loggingInterceptor = CloudLoggingInterceptor(androidx.constraintlayout.motion.widget.b())
    // 非正式环境打印完整请求体, 正式环境只打印基本信息
    val logConfig = NetGlobals.appConfig
    // A null appConfig is treated like release and gets BASIC logging.
    val level = if (logConfig != null && logConfig.appEnv != AppEnv.RELEASE) {
        CloudLoggingInterceptor.Level.BODY
    } else {
        CloudLoggingInterceptor.Level.BASIC
    }
    if (level == null) {
        throw NullPointerException("level == null. Use Level.NONE instead.")
    }
    loggingInterceptor.level = level
    interceptors.add(headerInterceptor)
    interceptors.add(hostConfigInterceptor)
    interceptors.add(replaceHostInterceptor)
    interceptors.add(loggingInterceptor)
    NetGlobals.appConfig?.getOkHttpClientConfig()
    val okHttpBuilder = OkHttpClient.Builder()
    // One 30-second limit applies to connecting, reading and writing.
    val timeout = 30L
    okHttpBuilder.connectTimeout(timeout, TimeUnit.SECONDS)
    okHttpBuilder.readTimeout(timeout, TimeUnit.SECONDS)
    okHttpBuilder.writeTimeout(timeout, TimeUnit.SECONDS)
    // OkHttp runs application interceptors in the order added, so logging sees each request after
    // the header and host interceptors have changed it.
    for (interceptor in interceptors) {
        okHttpBuilder.addInterceptor(interceptor)
    }
    val client = okHttpBuilder.build()
    val retrofitBuilder = Retrofit.Builder()
    // Retrofit throws IllegalArgumentException here if the baseUrl path does not end in a slash.
    retrofitBuilder.baseUrl(baseUrl)
    retrofitBuilder.client(client)
    NetGlobals.appConfig?.getRetrofitConfig()
    retrofitBuilder.addConverterFactory(CloudGsonConverterFactory.create())
    // Each call builds a new OkHttpClient and Retrofit instance, and nothing here caches them.
    return retrofitBuilder.build().create(CloudInnerService::class.java)

}

/**
 * 根据网络类型和上传类型返回事件对应的 class, 上传类型无效时按定时上传处理
 */
fun getEventClass(netType: Int, uploadType: Int): Class<*> {
    // Uses the same mapping as parseTrackEvent, except that an unknown uploadType falls back to
    // the timing classes instead of null. Any netType other than all-net picks Wi-Fi.
    val isAllNet = netType == EventNetType.NET_TYPE_ALL_NET.value()
    return if (uploadType == UploadType.REALTIME.value()) {
        TrackEventRealTime::class.java
    } else if (uploadType == UploadType.TIMING.value()) {
        if (isAllNet) {
            TrackEventAllNet::class.java
        } else {
            TrackEventWifi::class.java
        }
    } else if (uploadType == UploadType.HASH.value()) {
        if (isAllNet) {
            TrackEventHashAllNet::class.java
        } else {
            TrackEventHashWifi::class.java
        }
    } else {
        TrackLogUtil.logger.w(
            "TrackExt",
            "return TrackEventAllNet or TrackEventWifi when uploadType=[$uploadType] is wrong"
        )
        if (isAllNet) {
            TrackEventAllNet::class.java
        } else {
            TrackEventWifi::class.java
        }
    }
}

/**
 * 实体封装为json使用
 */
fun toJson(event: TrackEventEntity): JSONObject {
    // Writes the keys parseTrackEvent reads, plus isRealTime, which the parser does not read. A
    // round trip rebuilds the class from uploadType and netType alone.
    return JSONObject().apply {
        put("_id", event._id)
        put("data", event.data)
        put("eventTime", event.eventTime)
        put("netType", event.netType)
        put("isRealTime", event.isRealTime)
        put("uploadType", event.uploadType)
        put("encryptType", event.encryptType)
        put("dataType", event.dataType)
        put("eventCacheStatus", event.eventCacheStatus)
    }
}
