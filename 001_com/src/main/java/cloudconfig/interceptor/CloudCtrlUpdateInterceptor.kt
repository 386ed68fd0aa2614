/*
 * OkHttp interceptor that sends the local config versions to the server and applies any versions
 * the server sends back. Before the request it collects name/version pairs from three sources for
 * each app id and puts them in a header. After the response it parses the same header and pushes
 * the matching versions to every app id. The response is returned as received.
 */
package cloudconfig.interceptor

import com.oplus.nearx.track.internal.common.content.ContextManager
import com.oplus.nearx.track.internal.remoteconfig.RemoteGlobalConfigManager
import com.oplus.nearx.track.internal.utils.i_2
import okhttp3.Interceptor
import okhttp3.Response

class CloudCtrlUpdateInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // LinkedHashMap keeps the order in which names are first inserted. A name seen again, such
        // as the global entry that is read once per app id, overwrites the value but keeps its
        // position.
        val map = LinkedHashMap<String, String>()
        // 收集cloudctrl配置版本
        ContextManager.c()?.forEach { appId ->
            val remoteConfigManager = ContextManager.b.a(appId).j
            i_2.a.a("RemoteConfigManager", "appId=[${remoteConfigManager.g}] ===getProductVersion===", null)
            val productVersions = ArrayList<Pair<String, Int>>()
            i_2.a.a("RemoteGlobalConfigManager", "get globalConfig productInfo...", null)
            RemoteGlobalConfigManager.d?.d()?.productVersion()?.let { productVersions.add(it) }
            remoteConfigManager.b_3?.d()?.productVersion()?.let { productVersions.add(it) }
            remoteConfigManager.c?.d()?.productVersion()?.let { productVersions.add(it) }
            productVersions.forEach {
                i_2.a.a(
                    "CloudCtrlUpdateInterceptor",
                    "appId=[$appId] productVersion=$it",
                    null
                )
                map[it.first] = it.second.toString()
            }
        }

        // Pairs are joined as name:version, so {a=3, compass_x=7} is sent as "a:3,compass_x:7".
        val request = chain.request().newBuilder().header(
            "TAP-APP-CONF-VER",
            map.entries.joinToString(",") { "${it.key}:${it.value}" }
        ).build()
        val response = chain.proceed(request)
        val ret = response.header("TAP-APP-CONF-VER")
        if (ret != null) {
            i_2.a.a("GatewayUpdate", "gateway exists update, result=[$ret]", null)
            ret.split(",").forEach {
                val resultArr = it.split(":")
                // Entries without a colon are skipped, and a non-numeric version such as
                // "compass_x:abc" falls back to 0.
                if (resultArr.size < 2) {
                    return@forEach
                }
                val productVersion = resultArr.first()
                val version = resultArr[1].toIntOrNull() ?: 0
                // Only compass_ names are applied, to every app id. An exception is logged rather
                // than thrown, so the response is still returned.
                if (productVersion.startsWith("compass_")) {
                    kotlin.runCatching {
                        ContextManager.c()?.forEach { appId ->
                            ContextManager.b.a(appId).j.o(version, productVersion)
                        }
                    }.onFailure { e -> i_2.a.d("CloudCtrlUpdateInterceptor", "Throwable error=[$e]") }
                } else {
                    i_2.a.m("CloudCtrlUpdateInterceptor", "trackApi for app is null")
                }
            }
        }
        return response
    }

    companion object
}
