/*
 * Collects a DNS health snapshot for the active network. collect reads the network's transport,
 * validation, VPN, proxy and Private DNS state from ConnectivityManager, then resolves every
 * non-blank domain in parallel and times each lookup. Each lookup goes through resolveWithTimeout,
 * which puts a time limit on resolveWithDnsResolver, a coroutine bridge over the platform
 * DnsResolver callback. Results keep only a success flag, the latency and an rcode or error label.
 * toJson flattens the returned DnsCheckInfo into a JSONObject. The probe coroutines and the
 * resolver callbacks share one dispatcher.
 */
package com.oplus.rensalia.update.acdp.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.DnsResolver
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.os.CancellationSignal
import com.oplus.rensalia.base.thread.AIDispatchers
import com.oplus.rensalia.base.utils.LogUtil
import java.net.InetAddress
import java.util.concurrent.Executor
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * DNS 检测信息采集器。
 *
 * - 场景：采集网络探测/敏感环境信息，并返回结构化 [DnsCheckInfo]。
 * - 路线：使用 `DnsResolver` 解析。
 * - 边界：仅记录 `rcode/错误标签`，不保存原始解析地址。
 */
object DnsCheckInfoCollector {
    private const val TAG = "DnsCheckInfoCollector"
    /**
     * Runs the per-domain probe coroutines in collect and also the DnsResolver callbacks, through
     * the Executor built in resolveWithDnsResolver.
     */
    private val DNS_DISPATCHER: ExecutorCoroutineDispatcher = AIDispatchers.DnsProbe

    /**
     * Labels returned by getPrivateDnsMode; it returns null instead when link properties are
     * unavailable.
     */
    private const val DNS_MODE_OFF = "off"
    private const val DNS_MODE_OPPORTUNISTIC = "opportunistic"
    private const val DNS_MODE_STRICT = "strict"

    /**
     * Labels returned by getNetType and stored as DnsCheckInfo.netType.
     */
    private const val NET_WIFI = "wifi"
    private const val NET_CELLULAR = "cellular"
    private const val NET_ETHERNET = "ethernet"
    private const val NET_VPN = "vpn"
    private const val NET_UNKNOWN = "unknown"

    /**
     * DNS 检测响应信息（不保存详细地址，仅保存 rcode 等摘要）。
     */
    data class DnsResolveResult(
        val ok: Boolean,
        val rcode: String? = null
    )

    /**
     * 单个解析任务结果。
     */
    data class DnsProbeResult(
        val domainId: String,
        val ok: Boolean,
        val latencyMs: Long,
        val errTag: String?
    )

    /**
     * DNS 检测信息。
     */
    data class DnsCheckInfo(
        val dnsProbeResults: List<DnsProbeResult>,
        val netType: String,
        val validated: Boolean?,
        val vpnActive: Boolean?,
        val proxyEnabled: Boolean?,
        val privateDnsMode: String?
    )

    /**
     * 采集 DNS 检测信息。
     */
    suspend fun collect(
        context: Context,
        domainMap: Map<String, String>,
        timeoutMs: Long
    ): DnsCheckInfo {
        val connectivityManager = context.getSystemService(
            Context.CONNECTIVITY_SERVICE
        ) as ConnectivityManager
        /**
         * activeNetwork may be null; both lookups below then return null, so netType becomes
         * unknown and validated, vpnActive and privateDnsMode become null.
         */
        val activeNetwork = connectivityManager.activeNetwork
        val activeCaps = connectivityManager.getNetworkCapabilities(activeNetwork)
        val linkProperties = connectivityManager.getLinkProperties(activeNetwork)

        val netType = getNetType(activeCaps)
        val validated = activeCaps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        val vpnActive = activeCaps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        val proxyEnabled = isProxyEnabled(connectivityManager)
        val privateDnsMode = getPrivateDnsMode(linkProperties)

        /**
         * Entries with a blank id or a blank domain are dropped without logging, so the result can
         * hold fewer items than domainMap.
         */
        val validDomainMap = domainMap
            .filterKeys { it.isNotBlank() }
            .filterValues { it.isNotBlank() }
        LogUtil.debug(
            TAG,
            "collect start, domains=${validDomainMap.size}, timeoutMs=$timeoutMs, " +
                "netType=$netType, validated=$validated, vpn=$vpnActive, " +
                "proxy=$proxyEnabled, privateDns=$privateDnsMode"
        )
        /**
         * An empty map only logs a warning; collect still returns the network fields with an empty
         * dnsProbeResults list.
         */
        if (validDomainMap.isEmpty()) {
            LogUtil.warn(TAG, "collect skip, empty domainMap")
        }

        /**
         * coroutineScope waits for every probe, and awaitAll returns results in the map's
         * iteration order, so result i matches the i-th valid entry.
         */
        val dnsProbeResults = coroutineScope {
            validDomainMap.map { (domainId, domain) ->
                async(DNS_DISPATCHER) {
                    // Wall-clock latency covers the whole time-limited lookup, so a timed-out
                    // probe reports about timeoutMs (e.g. about 3000 for timeoutMs = 3000), and a
                    // probe skipped for timeoutMs <= 0 reports close to 0.
                    val start = System.currentTimeMillis()
                    val result = resolveWithTimeout(
                        activeNetwork = activeNetwork,
                        domain = domain,
                        timeoutMs = timeoutMs
                    )
                    val latencyMs = System.currentTimeMillis() - start
                    LogUtil.debug(
                        TAG,
                        "dns probe id=$domainId, resolveResult=$result, cost=${latencyMs}ms"
                    )
                    // errTag carries the rcode label even when ok is true, e.g. "RCODE_0" for a
                    // successful answer; it is null after a timeout, an exception or a skip.
                    DnsProbeResult(
                        domainId = domainId,
                        ok = result.ok,
                        latencyMs = latencyMs,
                        errTag = result.rcode
                    )
                }
            }.awaitAll()
        }
        LogUtil.debug(TAG, "collect done, resultCount=${dnsProbeResults.size}")

        return DnsCheckInfo(
            dnsProbeResults = dnsProbeResults,
            netType = netType,
            validated = validated,
            vpnActive = vpnActive,
            proxyEnabled = proxyEnabled,
            privateDnsMode = privateDnsMode
        )
    }

    /**
     * 将 DNS 检测信息转换为 JSON。
     */
    fun toJson(info: DnsCheckInfo): JSONObject {
        val json = JSONObject()
        val dnsArray = JSONArray()
        info.dnsProbeResults.forEach { item ->
            val itemJson = JSONObject()
            itemJson.put("domainId", item.domainId)
            itemJson.put("ok", item.ok)
            itemJson.put("latencyMs", item.latencyMs)
            // Nullable values are written as JSONObject.NULL rather than left out, so every key is
            // present in the output.
            itemJson.put("errTag", item.errTag ?: JSONObject.NULL)
            dnsArray.put(itemJson)
        }
        json.put("dnsProbeResults", dnsArray)
        json.put("netType", info.netType)
        json.put("validated", info.validated ?: JSONObject.NULL)
        json.put("vpnActive", info.vpnActive ?: JSONObject.NULL)
        json.put("proxyEnabled", info.proxyEnabled ?: JSONObject.NULL)
        json.put("privateDnsMode", info.privateDnsMode ?: JSONObject.NULL)
        return json
    }

    /**
     * 判断网络类型。
     */
    private fun getNetType(caps: NetworkCapabilities?): String {
        return when {
            caps == null -> NET_UNKNOWN
            // VPN is tested first, so a network that reports VPN together with Wi-Fi or cellular
            // is labeled vpn; any transport not listed here falls to unknown.
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> NET_VPN
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NET_WIFI
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NET_CELLULAR
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NET_ETHERNET
            else -> NET_UNKNOWN
        }
    }

    /**
     * 检测 Private DNS 模式。
     */
    private fun getPrivateDnsMode(linkProperties: LinkProperties?): String? {
        if (linkProperties == null) return null
        // If Private DNS is active and a server name is configured, the mode is strict; if it is
        // active with no name, the mode is opportunistic.
        if (!linkProperties.isPrivateDnsActive) return DNS_MODE_OFF
        val serverName = linkProperties.privateDnsServerName
        return if (serverName.isNullOrEmpty()) {
            DNS_MODE_OPPORTUNISTIC
        } else {
            DNS_MODE_STRICT
        }
    }

    /**
     * 检测是否配置代理。
     */
    private fun isProxyEnabled(connectivityManager: ConnectivityManager): Boolean? {
        return runCatching {
            // When a default proxy exists, its host is used even if empty; the http.proxyHost
            // system property is read only when defaultProxy is null. The port is found the same
            // way, and a non-numeric property gives null.
            val host = connectivityManager.defaultProxy?.host ?: System.getProperty(
                "http.proxyHost"
            )
            val port = connectivityManager.defaultProxy?.port
                ?: System.getProperty("http.proxyPort")
                    ?.toIntOrNull()
            (!host.isNullOrEmpty()) || (port != null && port > 0)
        }.onFailure { throwable ->
            LogUtil.warn(TAG, "isProxyEnabled fail, msg=${throwable.message}")
        }.getOrNull()
    }

    /**
     * 使用 DnsResolver 解析域名。
     *
     * @return 包含解析结果和错误码的 DnsResolveResult。
     */
    private suspend fun resolveWithDnsResolver(
        activeNetwork: Network?,
        domain: String
    ): DnsResolveResult {
        return suspendCancellableCoroutine { continuation ->
            val cancellationSignal = CancellationSignal()
            // Cancelling the coroutine, for example on timeout, cancels the pending query through
            // the signal.
            continuation.invokeOnCancellation { cancellationSignal.cancel() }
            // FLAG_EMPTY sends the query with no extra flags; the Executor hands the callback to
            // DNS_DISPATCHER.
            DnsResolver.getInstance().query(
                activeNetwork,
                domain,
                DnsResolver.FLAG_EMPTY,
                Executor { command -> DNS_DISPATCHER.dispatch(EmptyCoroutineContext, command) },
                cancellationSignal,
                object : DnsResolver.Callback<List<InetAddress>> {
                    override fun onAnswer(answer: List<InetAddress>, rcode: Int) {
                        // The isActive check skips resuming once the coroutine has been cancelled,
                        // e.g. by a timeout, so a late answer is dropped.
                        if (continuation.isActive) {
                            // Success means at least one address came back; an NXDOMAIN answer
                            // with rcode 3 gives ok false and "RCODE_3". The addresses themselves
                            // are not kept.
                            val ok = answer.isNotEmpty()
                            continuation.resume(DnsResolveResult(ok, "RCODE_$rcode"))
                        }
                    }

                    override fun onError(error: DnsResolver.DnsException) {
                        LogUtil.warn(
                            TAG,
                            "resolveWithDnsResolver fail, domain=$domain, " +
                                "code=${error.code}, msg=${error.message}"
                        )
                        if (continuation.isActive) {
                            // The DnsException code becomes the label, as "ERROR_" followed by the
                            // code.
                            continuation.resume(DnsResolveResult(false, "ERROR_${error.code}"))
                        }
                    }
                }
            )
        }
    }

    /**
     * 带超时的 DNS 解析。
     */
    private suspend fun resolveWithTimeout(
        activeNetwork: Network?,
        domain: String,
        timeoutMs: Long
    ): DnsResolveResult {
        // A zero or negative timeout skips the lookup and reports failure with no label.
        if (timeoutMs <= 0) {
            LogUtil.warn(TAG, "resolveWithTimeout skip, timeoutMs=$timeoutMs, domain=$domain")
            return DnsResolveResult(false, null)
        }
        // withTimeoutOrNull gives null when the lookup exceeds timeoutMs; a thrown exception is
        // logged and also becomes null, so both cases reach the block below and return ok false
        // with no rcode.
        val result = runCatching {
            withTimeoutOrNull(timeoutMs) {
                resolveWithDnsResolver(activeNetwork, domain)
            }
        }.onFailure { throwable ->
            LogUtil.errorWithThrowable(TAG, "resolveWithTimeout fail", throwable)
        }.getOrNull() ?: run {
            LogUtil.warn(TAG, "resolveWithTimeout timeout, timeoutMs=$timeoutMs")
            DnsResolveResult(false, null)
        }
        return result
    }
}
