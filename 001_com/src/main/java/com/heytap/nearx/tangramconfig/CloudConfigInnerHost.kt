/*
 * Chooses the base URL for configuration updates by mapping a country code to a host and checking
 * that the host resolves through DNS. onAttach must run first, because it stores the
 * TangramConfigCtrl and registers the bundled hardcode resource as a built-in source.
 * getConfigUpdateUrl caches the country and host, and asks getCDNHost for a new host only when a
 * recompute is due. getCDNHost falls back to a default host when DNS resolution fails.
 */
package com.heytap.nearx.tangramconfig

import android.net.Uri
import com.heytap.env.TestEnv
import com.heytap.nearx.tangramconfig.api.AreaCode
import com.heytap.nearx.tangramconfig.api.AreaHost
import com.heytap.nearx.tangramconfig.api.IHardcodeSources
import com.heytap.nearx.tangramconfig.env.AreaEnv
import com.heytap.nearx.tangramconfig.impl.CountryCodeHandler
import com.heytap.nearx.tangramconfig.stat.Const
import com.heytap.nearx.tangramconfig.util.LogUtils
import com.heytap.nearx.tangramconfig.util.isConnectNet
import com.heytap.nearx.tangramconfig.util.printHostDesensitize
import java.io.InputStream
import java.net.InetAddress
import logging.Logger2

/**
 * @description 配置文件更新时，动态获取的域名服务
 **/
internal class CloudConfigInnerHost : AreaHost {
    /**
     * Set by onAttach; while null, getConfigUpdateUrl does nothing and returns the cached host,
     * initially empty.
     */
    private var cloudConfigCtrl: TangramConfigCtrl? = null

    /**
     * 为 true 时表示最近一次检查的域名不可连通
     */
    @Volatile
    private var isHostAvailableFlag = false

    private val configId: String = CONFIG_HOST

    @Volatile
    private var currentCountryCode = ""

    @Volatile
    private var currentHost = ""

    override fun onAttach(cloudConfig: TangramConfigCtrl) {
        val log = cloudConfig.logger
        cloudConfigCtrl = cloudConfig
        val countryCode = cloudConfig.regionCode()
        getHardcodeResource(cloudConfig.debuggable(), log)?.let { resource ->
            val bytes = resource.readBytes()
            cloudConfig.appendHardcodeSource(object : IHardcodeSources {
                override fun sourceBytes(): ByteArray {
                    log.verbose("DynamicAreaHost", ">>>>> 复制内置域名服务[$configId] <<<<<<", null)
                    return bytes
                }
            })
            resource.close()
        }
        log.verbose("DynamicAreaHost", ">>>>> 初始化域名服务，默认国家或地区码为： $countryCode<", null)
    }

    override fun getConfigUpdateUrl(): String {
        cloudConfigCtrl?.run {
            val currentRegionCode = regionCode()
            // A non-empty region code wins; otherwise CountryCodeHandler supplies one, which is
            // written back as the region code further down.
            val countryCode =
                currentRegionCode.takeIf { !it.isNullOrEmpty() } ?: CountryCodeHandler.getCountryCode(
                    context, logger
                )
            val isNetWorkConnected: Boolean = isConnectNet(context)
            if (isNetworkAvailable() && isNetWorkConnected) {
                // Recompute only when the country changed, the cached host fails Const.URL_REGEX,
                // or the previous DNS check failed.
                if (countryCode != currentCountryCode || !Const.URL_REGEX.matches(
                        currentHost
                    ) || isHostAvailableFlag
                ) {
                    currentCountryCode = countryCode
                    currentHost = getCDNHost(countryCode, this)
                }
            }

            // Saving the derived country lets later calls read it directly as the region code.
            if (currentRegionCode.isNullOrEmpty()) {
                updateRegionCode(countryCode)
                this@CloudConfigInnerHost.cloudConfigCtrl?.logger?.debug(
                    "DynamicAreaHost", "获取当前CDN域名为${currentHost.printHostDesensitize()}  " +
                            "更新请求配置地区参数${regionCode()} "
                )
            }
            this@CloudConfigInnerHost.cloudConfigCtrl?.logger?.debug(
                "DynamicAreaHost", " 获取当前CDN域名为${currentHost.printHostDesensitize()}  当前国家或地区为$countryCode    " +
                        "联网开关为${isNetworkAvailable()}  网络状况为 $isNetWorkConnected"
            )

            // In debuggable builds the test URL overwrites the host on every call, after any
            // recompute.
            if (debuggable()) {
                currentHost = TestEnv.cloudConfigUrl()
                this@CloudConfigInnerHost.cloudConfigCtrl?.logger?.info(
                    "DynamicAreaHost",
                    "由于是测试环境最终还是使用host :  ${currentHost.printHostDesensitize()}   "
                )
            }
        }
        return currentHost
    }

    private fun getCDNHost(countryCode: String, cloudConfig: TangramConfigCtrl): String {
        // CN and OC (in any case) use the CN config host; every other code uses configId, which
        // gets a region label below.
        var suffix =
            when {
                countryCode == DEFAULT_ENTITY_CN.countryCode -> CONFIG_GN_HOST
                countryCode.toUpperCase() == "OC" -> CONFIG_GN_HOST
                else -> configId
            }

        // An empty country code or suffix gives an empty host, with no DNS lookup.
        if (suffix.isNullOrEmpty() || countryCode.isNullOrEmpty()) {
            return ""
        }
        var host = ""
        try {
            val prefix = suffix.split('.')[0]
            suffix = if (cloudConfig.debuggable()) {
                TestEnv.cloudConfigUrl()
            } else if (!prefix.contains("CN".toLowerCase())) {
                val lowerCode = countryCode.toLowerCase()
                suffix.replace(
                    prefix,
                    "$prefix-${
                        if (lowerCode.isNotEmpty() && lowerCode.contains("euex")) "eu" else lowerCode
                    }"
                )
            } else {
                suffix
            }
            host = suffix
            cloudConfig.logger.debug("DynamicAreaHost", "根据国家或地区，当前使用的域名是  " + suffix.printHostDesensitize() + "   ")
            // True means the host did not resolve, which also forces the next getConfigUpdateUrl
            // call to recompute.
            isHostAvailableFlag = !isHostAvailable(suffix)
            // On failure, countries other than CN and OC fall back to the SEA default, debuggable
            // builds to the test URL, and the rest to the CN default; a resolving host gets an
            // https scheme.
            host = if (isHostAvailableFlag) {
                when {
                    countryCode != DEFAULT_ENTITY_CN.countryCode && countryCode.toUpperCase() != "OC" -> DEFAULT_ENTITY_SEA.host
                    cloudConfig.debuggable() -> TestEnv.cloudConfigUrl()
                    else -> DEFAULT_ENTITY_CN.host
                }
            } else {
                suffix.httpsUri()
            }
        } catch (e: Exception) {
            // After an exception, host keeps its last assigned value, which is empty if the
            // exception came before the suffix was chosen.
            cloudConfig.logger.error("DynamicAreaHost", "获取CDN域名出现错误  ${e.message}")
        }
        cloudConfig.logger.debug("DynamicAreaHost", "域名连通性判断完成，最终使用域名为  ${host.printHostDesensitize()}")
        return host
    }

    /**
     * 获取内置的hardcode配置资源，测试环境从TestEnv中获取
     */
    private fun getHardcodeResource(isTest: Boolean, logger: Logger2): InputStream? {
        val fileName = "hardcode_$configId"
        // Debuggable builds read the file from TestEnv and turn a failure into null; otherwise it
        // comes from the classpath and may be null.
        return if (isTest)
            try {
                TestEnv.cloudConfigResource(fileName)
            } catch (e: Exception) {
                logger.warn("DynamicAreaHost", "无可用hardcode 配置:$fileName, $e")
                null
            }
        else
            (DynamicAreaHost::class.java.classLoader?.getResourceAsStream(fileName))
    }

    private fun String.httpsUri(): String {
        return if (!startsWith("http")) "https://$this" else this
    }

    /**
     * 下发到该手机的host是否可以连通
     * @param host String
     * @return Boolean true 连通 false 不连通
     */
    private fun isHostAvailable(host: String): Boolean {
        LogUtils.i("DynamicAreaHost", " 当前正在检查的host is  ${host.printHostDesensitize()} ")
        // Reachability here means only DNS resolution, and any lookup exception counts as
        // unreachable.
        val addresses: Array<InetAddress> = try {
            InetAddress.getAllByName(host)
        } catch (e: Exception) {
            emptyArray()
        }
        return addresses.isNotEmpty()
    }

    internal companion object {
        private const val HARDCODE_ = "hardcode_"

        /**
         * 默认国内域名实体
         */
        private val DEFAULT_ENTITY_CN = AreaHostEntity("CN", AreaCode.CN.host())

        /**
         * 默认海外域名实体
         */
        private val DEFAULT_ENTITY_SEA = AreaHostEntity("SEA", AreaCode.SEA.host())

        /**
         * 配置相关的Host
         */
        private val CONFIG_HOST =
            (Uri.parse(AreaEnv.configUrl("")).host ?: "")

        /**
         * Falls back to the CN default host when the CN URL has no host part, whereas CONFIG_HOST
         * falls back to an empty string.
         */
        private val CONFIG_GN_HOST = (Uri.parse(AreaEnv.cnUrl()).host ?: DEFAULT_ENTITY_CN.host)
    }
}
