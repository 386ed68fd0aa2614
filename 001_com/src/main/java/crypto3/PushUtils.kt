/*
 * Collects unrelated static helpers: sRGB/linear conversion for a colour blender, a dispatcher
 * that turns a push Intent into BaseMode messages for interceptors, reflection-driven SQLite
 * helpers, a comparator check, ASCII case converters, a cached RSA public key and a
 * region-to-TrackAreaCode mapping. The database helpers are linked through a TypeNameResolver.
 * insertAll reads mapped fields by reflection and writes them with putValue. queryList builds a
 * query from a UnitDescriptor and fills new instances through readColumn, so both sides must agree
 * on the ';'-joined text used for list fields. The methods here change only rsaPublicKey and
 * keyLoaded, which getRsaPublicKey updates under the object's lock.
 */
package crypto3

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteQuery
import androidx.sqlite.db.SupportSQLiteQueryBuilder
import app.lookup.TableParser
import app.lookup.TypeNameResolver
import app.unit.UnitDescriptor
import com.google.common.collect.Ordering
import com.google.common.collect.c5_2
import com.google.common.collect.m1
import com.heytap.baselib.database.ITapDatabase.InsertType
import com.heytap.mcssdk.PushService
import com.heytap.msp.push.callback.IDataMessageCallBackService
import com.heytap.msp.push.mode.BaseMode
import com.oplus.nearx.track.internal.utils.Logger
import com.oplus.nearx.track.internal.utils.TrackAreaCode
import com.oplus.nearx.track.internal.utils.i_2
import crypto.McsSdkUtil
import crypto2.ExceptionLogger
import crypto2.ReflectUtil2
import okhttp3.Request
import retrofit2.Invocation
import parser.ModeParser
import processor.MessageInterceptor
import util.Logger2
import java.lang.annotation.Annotation
import java.util.SortedSet

object PushUtils {
    @JvmField
    @Volatile
    var rsaPublicKey: String? =
        "30819f300d06092a864886f70d010101050003818d0030818902818100e98125b956467aff1be1fb03177b3acea2435d8aea6ebee323e11549cb8e1bc960eea65e07dfbcfdd3b036e9155d17331ec8b510078aec0c869777108e0e5963596fbf2bdeae17932c0ed385501c3b56539c9488dc613bff603404ba5f09a17a0ebb2d587f76f9b1b4e94ee553725f7bb40b8b27c3e819ed8aecddc1d5e510a90203010001"

    /**
     * Becomes true after the first getRsaPublicKey call, even when nothing was stored. After that,
     * later calls never read the preferences again.
     */
    @JvmField
    @Volatile
    var keyLoaded = false

    @JvmField
    var lastUpdateTime: Long = 0

    /**
     * 将 srgb 颜色空间的色值转成 rgb
     */
    @JvmStatic
    fun toLinear(colorChannel: Float): Float {
        // Inverse sRGB transfer for a channel in 0..1: values up to 0.04045 are scaled linearly,
        // larger ones go through a 2.4 power curve. For example, 0.5 gives ((0.555)/1.055)^2.4 ≈
        // 0.214.
        return if (colorChannel <= 0.04045f) colorChannel / 12.92f else Math.pow(
            ((colorChannel + 0.055f) / 1.055f).toDouble(),
            2.4000000953674316
        ).toFloat()
    }

    /**
     * 将 rgb 颜色空间的色值转成 srgb
     */
    @JvmStatic
    fun toSrgb(colorChannel: Float): Float {
        // Forward transfer that undoes toLinear. The threshold 0.0031308 is 0.04045/12.92, the
        // point where the two pieces meet. For example, 0.214 gives 1.055·0.214^(1/2.4) − 0.055 ≈
        // 0.5, so the pair round-trips.
        return if (colorChannel <= 0.0031308f) colorChannel * 12.92f else (1.0549999475479126 * Math.pow(
            colorChannel.toDouble(),
            0.4166666567325592
        ) - 0.054999999701976776).toFloat()
    }

    /**
     * 解析ColorOSPush 发送的透传消息
     * @param context
     * @param intent
     */
    @JvmStatic
    fun parseIntent2(
        context: Context?,
        intent: Intent?,
        callBackService: IDataMessageCallBackService?
    ) {
        // Each missing argument logs its own message and returns, so no parser or interceptor
        // runs.
        if (context == null) {
            McsSdkUtil.logError("context is null , please check param of parseIntent()")
            return
        }
        if (intent == null) {
            McsSdkUtil.logError("intent is null , please check param of parseIntent()")
            return
        }
        if (callBackService == null) {
            McsSdkUtil.logError("callback is null , please check param of parseIntent()")
            return
        }
        // If this check on the context fails, the method only logs an error and parses nothing.
        if (!PushService.a_2.a.j(context)) {
            McsSdkUtil.logError("push is null ,please check system has push")
        } else {
            // The default stays in use when the extra is missing, cannot be decoded or is not a
            // number. A null decode result makes the !! throw, and the catch below handles that
            // too.
            var type: Int = 4096
            try {
                type = Logger2.decode(intent.getStringExtra("type"))!!.toInt()
            } catch (e: Exception) {
                McsSdkUtil.logError("MessageParser--getMessageByIntent--Exception:" + e.message)
            }
            McsSdkUtil.logDebug("MessageParser--getMessageByIntent--type:$type")
            // The work runs in two phases. First, every non-null parser in the list is given the
            // intent and its non-null results are collected. Then each collected mode passes
            // through every non-null interceptor. An intent accepted by several parsers therefore
            // reaches the interceptors several times. Both fields are cast to ArrayList and must
            // hold that type.
            val cacheMessageModeList: MutableList<BaseMode?> = ArrayList<BaseMode?>()
            for (element in PushService.a_2.a.c as ArrayList<ModeParser?>) {
                if (element == null) {
                    continue
                }
                val baseMode: BaseMode? = element.parse(context, type, intent)
                if (baseMode != null) {
                    cacheMessageModeList.add(baseMode)
                }
            }
            val listCacheIt: MutableIterator<BaseMode?> = cacheMessageModeList.iterator()
            while (listCacheIt.hasNext()) {
                val baseMode: BaseMode? = listCacheIt.next()
                if (baseMode == null) {
                    continue
                }
                // For one message, the interceptors run in list order, and all of them get the
                // same callBackService.
                for (element in PushService.a_2.a.b_3 as ArrayList<MessageInterceptor?>) {
                    if (element == null) {
                        continue
                    }
                    element.process(context, baseMode, callBackService)
                }
            }
        }
    }

    /**
     * 按比例混合两种颜色
     */
    @JvmStatic
    fun blendColors(color1: Int, ratio: Float, color2: Int): Int {
        // Each channel is interpolated from color1 towards color2 by ratio [0~1];
        // the RGB channels are blended in linear space and converted back to sRGB.
        if (color1 == color2) {
            // Equal colours are returned unchanged, which also avoids a float round-trip that
            // could shift a channel by rounding.
            return color1
        }
        // Alpha is only normalised to 0..1 and is not passed through toLinear, unlike the three
        // colour channels.
        val color1A =
            (color1 shr 24 and 255).toFloat() / 255.0f
        val color1R =
            toLinear((color1 shr 16 and 255).toFloat() / 255.0f)

        val color1G =
            toLinear((color1 shr 8 and 255).toFloat() / 255.0f)
        val color1B =
            toLinear((color1 shr 0 and 255).toFloat() / 255.0f)
        val color2A =
            (color2 shr 24 and 255).toFloat() / 255.0f
        val color2R =
            toLinear((color2 shr 16 and 255).toFloat() / 255.0f)
        val color2G =
            toLinear((color2 shr 8 and 255).toFloat() / 255.0f)
        val color2B =
            toLinear((color2 shr 0 and 255).toFloat() / 255.0f)
        val alpha = androidx.appcompat.graphics.drawable.a_2.a(color2A, color1A, ratio, color1A)
        val red = androidx.appcompat.graphics.drawable.a_2.a(color2R, color1R, ratio, color1R)
        val green = androidx.appcompat.graphics.drawable.a_2.a(color2G, color1G, ratio, color1G)
        val blue = androidx.appcompat.graphics.drawable.a_2.a(color2B, color1B, ratio, color1B)

        // Each channel is scaled back to 0..255 and rounded; red, green and blue are first
        // converted with toSrgb. The results are then packed as ARGB. A blended linear red of 0.5
        // becomes round(255·0.735) = 188, not 128. Full alpha puts 255 in the top byte, so the Int
        // is negative.
        return Math.round(255.0f * alpha) shl 24 or Math.round(255.0f * toSrgb(red))
            .shl(16) or Math.round(255.0f * toSrgb(green))
            .shl(8) or Math.round(255.0f * toSrgb(blue))
    }

    /**
     * Takes the Retrofit Invocation tag from the OkHttp request and returns the first annotation
     * declared directly on the invoked service method whose type equals clazz. It returns null for
     * a null request or when nothing matches. A request without that tag makes the !! throw.
     */
    @JvmStatic
    fun getRequestAnnotation(
        request: Request?,
        clazz: Class<*>?
    ): Annotation? {
        return if (request == null) {
            null
        } else request.tag(Invocation::class.java)!!.method()
            ?.getDeclaredAnnotations()?.firstOrNull { it?.annotationType() == clazz }
    }

    /**
     * Maps the descriptor onto the query builder: enabled → DISTINCT, names → columns,
     * title/extras → selection and its arguments, source → GROUP BY, target → HAVING, subtitle →
     * ORDER BY, summary → LIMIT. It returns null when nameResolver or the mappings are null, when
     * the query yields no rows, or when an exception is caught.
     */
    @JvmStatic
    fun queryList(
        nameResolver: TypeNameResolver?,
        clazz: Class<*>,
        db: SupportSQLiteDatabase,
        queryDescriptor: UnitDescriptor?
    ): ArrayList<Any?>? {
        if (nameResolver != null) {
            val fieldMaps = nameResolver.resolveMappings(clazz) ?: return null
            var cursor: Cursor? = null
            try {
                val queryBuilder = SupportSQLiteQueryBuilder.builder(
                    nameResolver.resolveName(
                        clazz
                    )
                )
                // A null descriptor throws here, inside the try, so it ends up logged and the
                // method returns null.
                if (queryDescriptor!!.enabled) {
                    queryBuilder.distinct()
                }
                val query: SupportSQLiteQuery = queryBuilder.columns(queryDescriptor.names)
                    .selection(queryDescriptor.title, queryDescriptor.extras)
                    .groupBy(queryDescriptor.source).having(queryDescriptor.target)
                    .orderBy(queryDescriptor.subtitle).limit(queryDescriptor.summary).create()
                cursor = db.query(query)
                // An empty result also gives null rather than an empty list, so callers cannot
                // tell it apart from a failure.
                if (cursor == null || !cursor.moveToFirst()) {
                    return null
                }
                val entrys = fieldMaps.entries
                val dataList = ArrayList<Any?>()
                do {
                    // Needs an accessible no-argument constructor. If creation fails partway
                    // through, the catch discards the rows built so far and the method returns
                    // null.
                    val data: Any? = clazz.newInstance()
                    if (data != null) {
                        // A row is kept only when _id reads as non-null. If readColumn returns
                        // null, the whole row is left out of the result.
                        val id = readColumn(cursor, "_id", java.lang.Long.TYPE)
                        if (id != null) {
                            ReflectUtil2.setValue(clazz, data, "_id", id)
                            for (entry in entrys) {
                                val key: String = entry.key
                                val columnDescriptor = entry.value
                                val value: Any? = readColumn(
                                    cursor,
                                    columnDescriptor.name,
                                    columnDescriptor.type
                                )
                                // Null column values are not written, so those fields keep
                                // whatever the constructor set.
                                if (value != null) {
                                    ReflectUtil2.setValue(clazz, data, key, value)
                                }
                            }
                            dataList.add(data)
                        }
                    }
                } while (cursor.moveToNext())
                return dataList
            } catch (e: Exception) {
                ExceptionLogger.log(null, e, 3)
            } finally {
                // Runs on every path, including the early return for an empty cursor.
                cursor?.close()
            }
        }
        return null
    }

    /**
     * Looks up the column by name and reads it with the getter matching type. An unlisted type, or
     * any exception (which is caught and logged), gives null.
     */
    @JvmStatic
    fun readColumn(cursor: Cursor?, name: String?, type: Class<*>?): Any? {
        var ret: Any? = null
        try {
            val index = cursor!!.getColumnIndex(name)
            // Both the primitive TYPE classes and their boxed classes are matched.
            if (type == Integer.TYPE || type == Int::class.javaObjectType) {
                ret = cursor.getInt(index)
            } else if (type == java.lang.Long.TYPE || type == Long::class.javaObjectType) {
                ret = cursor.getLong(index)
            } else if (type == java.lang.Double.TYPE || type == Double::class.javaObjectType) {
                ret = cursor.getDouble(index)
            } else if (type == java.lang.Float.TYPE || type == Float::class.javaObjectType) {
                ret = cursor.getFloat(index)
            } else if (type == String::class.java) {
                ret = cursor.getString(index)
            } else if (type == java.lang.Boolean.TYPE || type == Boolean::class.javaObjectType) {
                // Only a stored 1 reads as true; 0, 2 and any other value read as false.
                ret = cursor.getInt(index) == 1
            } else if (type == ByteArray::class.java) {
                ret = cursor.getBlob(index)
            } else if (type == MutableList::class.java) {
                val value = cursor.getString(index)
                if (!TextUtils.isEmpty(value)) {
                    // stored as ";"-joined text; trailing empty parts are dropped
                    val parts = Regex(";").split(value, 0).dropLastWhile { it.isEmpty() }.toTypedArray()
                    ret = listOf(*parts)
                }
            }
        } catch (e: Exception) {
            ExceptionLogger.log(null, e, 3)
        }
        return ret
    }

    private const val SEPARATER = ";"

    /**
     * Writes value into values under column according to its runtime type. A null value, or a type
     * not listed here such as Short, adds nothing, so the column is absent from the ContentValues.
     */
    @JvmStatic
    fun putValue(
        values: ContentValues?,
        column: String?,
        value: Any?
    ) {
        if (value == null) {
            return
        }
        try {
            if (value is Long) {
                values!!.put(column, value as Long?)
            } else if (value is Int) {
                values!!.put(column, value as Int?)
            } else if (value is Double) {
                values!!.put(column, value as Double?)
            } else if (value is Float) {
                values!!.put(column, value as Float?)
            } else if (value is String) {
                values!!.put(column, value as String?)
            } else if (value is Boolean) {
                values!!.put(column, value as Boolean?)
            } else if (value is ByteArray) {
                values!!.put(column, value)
            } else if (value is List<*>) {
                // 列表元素以分号分割写入数据库
                val sb = StringBuilder()
                val size = value.size
                for ((index, item) in value.withIndex()) {
                    sb.append(item)
                    if (index + 1 < size) {
                        sb.append(SEPARATER)
                    }
                }
                values!!.put(column, sb.toString())
            }
        } catch (e: Exception) {
            ExceptionLogger.log(null, e, 3)
        }
    }

    /**
     * Inserts each element of dataList as one row. It returns an array of row ids in list order,
     * or null when the list is empty, its first element is null, or the mappings or table name are
     * missing.
     */
    @JvmStatic
    fun insertAll(
        nameResolver: TypeNameResolver,
        db: SupportSQLiteDatabase,
        dataList: List<*>,
        insertType: InsertType
    ): Array<Long?>? {
        if (dataList.isEmpty()) {
            return null
        } else {
            val data = dataList[0]
            if (data != null) {
                // The class, mappings and table come only from the first element. Every later item
                // is read by reflection against that class, so the list must hold a single type.
                val clazz: Class<*> = data.javaClass
                val fieldMaps = nameResolver.resolveMappings(clazz)
                val table = nameResolver.resolveName(clazz)
                if (fieldMaps != null && !TextUtils.isEmpty(table)) {
                    val entrys = fieldMaps.entries
                    val size = dataList.size
                    // Pre-filled with -1. If an exception stops the loop, the slots for items not
                    // yet inserted keep -1. Rows inserted before the exception stay, because no
                    // transaction is opened here.
                    val values = arrayOfNulls<Long>(size)
                    for (j in 0 until size) {
                        values[j] = -1L
                    }
                    try {
                        var i = 0
                        for (item in dataList) {
                            val contentValues = ContentValues()
                            // A null item leaves its ContentValues empty, and that empty set is
                            // still passed to insert.
                            if (item != null) {
                                val iterator = entrys.iterator()
                                do {
                                    if (!iterator.hasNext()) {
                                        break
                                    }
                                    val entry = iterator.next()
                                    val key = entry.key
                                    val columnDescriptor = entry.value
                                    val columnValue =
                                        ReflectUtil2.getValue(clazz, item, key)
                                    putValue(contentValues, columnDescriptor.name, columnValue)
                                } while (true)
                            }
                            // Because this when is an expression with no else, it compiles only if
                            // these two cases cover InsertType. With CONFLICT_IGNORE, a skipped
                            // conflicting row reports -1 as its id.
                            val rowId = when (insertType) {
                                InsertType.TYPE_INSERT_IGNORE_ON_CONFLICT -> db.insert(
                                    table,
                                    SQLiteDatabase.CONFLICT_IGNORE,
                                    contentValues
                                )
                                InsertType.TYPE_INSERT_REPLACE_ON_CONFLICT -> db.insert(
                                    table,
                                    SQLiteDatabase.CONFLICT_REPLACE,
                                    contentValues
                                )
                            }
                            values[i++] = rowId
                        }
                    } catch (e: Exception) {
                        ExceptionLogger.log(null, e, 3)
                    }
                    return values
                }
            }
            return null
        }
    }

    /**
     * Returns the count from "select count(*) from <table> where <where>", or -1 when the query
     * fails or returns no row. The where text is inserted verbatim, so it must be a complete
     * condition. A null where becomes the literal "where null", which SQLite treats as false, so
     * the count is 0.
     */
    @JvmStatic
    fun countRows(
        parser: TableParser,
        clazz: Class<*>,
        where: String?,
        db: SupportSQLiteDatabase
    ): Int {
        val table = parser.resolveTableName(clazz)
        val sql = "select count(*) from " + table + " where " + where
        var count = -1
        var cursor: Cursor? = null
        try {
            cursor = db.query(sql)
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0)
            }
        } catch (e: Exception) {
            ExceptionLogger.log(null, e, 3)
        } finally {
            cursor?.close()
        }
        return count
    }

    /**
     * A SortedSet with no comparator is compared as natural ordering. Other iterables count only
     * if they are a c5_2, and everything else returns false. The comparators are compared with
     * equals, so a TreeSet built without a comparator matches Ordering.natural().
     */
    @JvmStatic
    fun hasSameComparator(comparator: Comparator<*>, iterable: Iterable<*>): Boolean {
        val comparator2: Comparator<*>?
        if (iterable is SortedSet<*>) {
            val sortedSet = iterable
            comparator2 = sortedSet.comparator()
                ?: Ordering.natural<Comparable<Any?>>()
        } else {
            if (iterable !is c5_2<*>) {
                return false
            }
            comparator2 = iterable.comparator()
        }
        return comparator == comparator2
    }

    /**
     * Scans for the first 'A'..'Z'. If none is found, the same String instance is returned without
     * copying. Otherwise it copies once and converts from that index onward. XOR 0x20 flips the
     * ASCII case bit, so 'C' (0x43) becomes 'c' (0x63), as in "abC" → "abc". Non-ASCII letters are
     * left unchanged.
     */
    @JvmStatic
    fun toLowerAscii(string: String): String {
        val length = string.length
        var i = 0
        while (i < length) {
            val c = string[i]
            if (c >= 'A' && c <= 'Z') {
                val lower = string.toCharArray()
                while (i < length) {
                    val upper = lower[i]
                    if (upper >= 'A' && upper <= 'Z') {
                        lower[i] = (upper.toInt() xor 0x20).toChar()
                    }
                    i++
                }
                return String(lower)
            }
            i++
        }
        return string
    }

    /**
     * Mirror of toLowerAscii for 'a'..'z'. For example, "aB1" becomes "AB1", and a string with no
     * lowercase ASCII letter is returned as the same instance.
     */
    @JvmStatic
    fun toUpperAscii(string: String): String {
        val length = string.length
        var i = 0
        while (i < length) {
            val c = string[i]
            if (c >= 'a' && c <= 'z') {
                val upper = string.toCharArray()
                while (i < length) {
                    val lower = upper[i]
                    if (lower >= 'a' && lower <= 'z') {
                        upper[i] = (lower.toInt() xor 0x20).toChar()
                    }
                    i++
                }
                return String(upper)
            }
            i++
        }
        return string
    }

    @JvmStatic
    @Synchronized
    fun getRsaPublicKey(context: Context?): String? {
        return if (keyLoaded) {
            m1.h(
                "AcIntercept.Rsa",
                "getNetRequestRsaPublicKey from memory:" + Thread.currentThread()
            )
            rsaPublicKey
        } else {
            val publicKey = NetRequestPrefs.getInstance(context)
                .prefs
                .getString("key_rsa_pubkey", "")
            if (!TextUtils.isEmpty(publicKey)) {
                m1.h(
                    "AcIntercept.Rsa",
                    "refresh rsa public key:" + Thread.currentThread()
                )
                rsaPublicKey = publicKey
            }
            keyLoaded = true
            m1.h(
                "AcIntercept.Rsa",
                "getNetRequestRsaPublicKey at last  " + Thread.currentThread()
            )
            rsaPublicKey
        }
    }

    /**
     * Computed on every access, with no caching, and logs the result each time. The region match
     * is case-sensitive: "US" maps to US but "us" falls through to SEA. "IN" maps to SA, "CN" and
     * "OC" map to CN, and any unlisted or empty region maps to SEA.
     */
    @JvmStatic
    val areaCode: TrackAreaCode
        /**
         * Maps the current region to its track area code.
         */
        get() {
            val area: TrackAreaCode
            area =
                when (com.oplus.nearx.track.internal.common.content.b.d()) {
                    "US" -> {
                        TrackAreaCode.US
                    }
                    "GB", "FR", "AT", "BA", "BE", "BG", "CH", "CY", "CZ", "DE", "DK", "EE", "ES", "FI", "GR", "HR", "HU", "IE", "IS", "IT", "LI", "LT", "LU", "LV", "MT", "NL", "NO", "PL", "PT", "RO", "RS", "SE", "SI", "SK", "TR", "EUEX" -> {
                        TrackAreaCode.EU
                    }
                    "RU" -> {
                        TrackAreaCode.RU
                    }
                    "IN" -> {
                        TrackAreaCode.SA
                    }
                    "CN", "OC" -> {
                        TrackAreaCode.CN
                    }
                    else -> {
                        TrackAreaCode.SEA
                    }
                }
            Logger.i(i_2.a, "Region", "track area code=[" + area.value + "]")
            return area
        }
}
