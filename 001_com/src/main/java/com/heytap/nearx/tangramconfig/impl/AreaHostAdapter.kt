/*
 * Selects and adapts area-host configuration results. The companion factory claims return types
 * that yield AreaHostEntity values directly, as a List, or inside Observable, and builds an
 * adapter for each. At wrap time, queried entities are marked as matched. Any entity with an area
 * but no host gets a host spliced from the geo area host in the query's extras. When the query
 * found nothing, a single spliced entity is built from the geo country code or the default value's
 * country, and the resulting list is handed to the superclass wrap.
 */
package com.heytap.nearx.tangramconfig.impl

import android.net.Uri
import com.heytap.nearx.tangramconfig.AreaHostEntity
import com.heytap.nearx.tangramconfig.TangramConfigCtrl
import com.heytap.nearx.tangramconfig.api.EntityAdapter
import com.heytap.nearx.tangramconfig.bean.EntityQueryParams
import com.heytap.nearx.tangramconfig.observable.Observable
import com.heytap.nearx.tangramconfig.util.getParameterUpperBound
import com.heytap.nearx.tangramconfig.util.getRawType
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.net.InetAddress
import logging.Logger2

class AreaHostAdapter<T, R>(
    val cloudConfig: TangramConfigCtrl,
    returnType: Type,
    entityType: Type,
    isAsync: Boolean
) : EntitiesAdapterImpl<T, R>(cloudConfig, returnType, entityType, isAsync) {

    private val logger = cloudConfig.logger

    companion object {
        /**
         * Returns null for any return type whose element is not AreaHostEntity.
         */
        val FACTORY: EntityAdapter.Factory = object : EntityAdapter.Factory {

            // Unwraps List<X> to X using the first type argument of returnType, so
            // List<AreaHostEntity> is treated like AreaHostEntity; any other type passes through
            // unchanged.
            fun entityType(returnType: Type, entityType: Type): Type {
                return if (entityType == List::class.java) {
                    getRawType(getParameterUpperBound(0, returnType as ParameterizedType))
                } else {
                    entityType
                }
            }

            override fun get(
                returnType: Type,
                annotations: Array<Annotation>,
                cloudConfig: TangramConfigCtrl
            ): EntityAdapter<*, *>? {

                val rawType = getRawType(returnType)

                // Plain or list return types get a synchronous adapter, with isAsync false.
                if (entityType(returnType, rawType) == AreaHostEntity::class.java) {
                    return AreaHostAdapter<Any, Any>(cloudConfig, returnType, rawType, false)
                }

                if (returnType !is ParameterizedType) {
                    return null
                }

                val observableType = getParameterUpperBound(0, returnType)
                val observableRawType = getRawType(observableType)
                // Observable<AreaHostEntity> or Observable<List<AreaHostEntity>> gets an async
                // adapter whose entity type is the raw type of the Observable's argument.
                if (rawType == Observable::class.java && entityType(
                        observableType,
                        observableRawType
                    ) == AreaHostEntity::class.java
                ) {
                    return AreaHostAdapter<Any, Any>(
                        cloudConfig, returnType,
                        observableRawType, true
                    )
                }
                return null
            }
        }
    }


    private fun logDebug(msg: String, code: String = "") {
        Logger2.debug(logger, "DynamicAreaHost[$code]", msg)
    }

    private fun logInfo(msg: String, code: String = "") {
        Logger2.info(logger, "DynamicAreaHost[$code]", msg)
    }

    private val URL_REGEX =
        "((http|ftp|https):\\/\\/)?[\\w\\-_]+(\\.[\\w\\-_]+)+([\\w\\-\\.,@?^=%&:/~\\+#]*[\\w\\-\\@?^=%&/~\\+#])?".toRegex()
    private val HOST_REGEX = "[0-9a-zA-Z]([-.\\\\w]*[0-9a-zA-Z])*(:(0-9)*)*".toRegex()

    // Builds a fallback host by appending the lowercase area code to the first host label,
    // and only uses it if that host resolves.
    private fun spliceAreaHost(
        configCode: String,
        areaCode: String,
        sourceHost: String?,
        tag: String = ""
    ): List<T>? {
        // No network or an unrecognised source host yields an empty list rather than null; only a
        // failed host extraction returns null.
        if (!cloudConfig.isNetworkAvailable) {
            logDebug("②>> 降级拼接域名失败，无可用网络", configCode)
            return emptyList()
        }

        if (sourceHost.isNullOrEmpty() || !sourceHost.matches(URL_REGEX)) {
            logDebug("②>> 降级拼接域名失败，未知的域名: $sourceHost", configCode)
            return emptyList()
        }

        // Uri.parse only finds a host when a scheme is present, so a bare value like
        // api.example.com falls back to the first HOST_REGEX match.
        val host = (Uri.parse(sourceHost).host
            ?: HOST_REGEX.find(sourceHost)?.groupValues?.get(0)) ?: return null
        val hostPrefix = host.split(".")[0]
        // For host api.example.com and area IN, the prefix is api and newHost becomes
        // api-in.example.com.
        val newHost = host.replaceFirst(hostPrefix, "$hostPrefix-${areaCode.toLowerCase()}")

        // Any lookup exception is treated the same as resolving to no addresses.
        val addresses = try {
            InetAddress.getAllByName(newHost)
        } catch (e: Exception) {
            emptyArray<InetAddress>()
        }
        return if (addresses.isNotEmpty()) {
            logDebug("②>> 使用域名降级策略, 尝试拼接域名: $newHost", configCode)
            listOf(
                AreaHostEntity(
                    areaCode,
                    sourceHost.replaceFirst(host, newHost),
                    areaCode,
                    tag,
                    2
                ) as T
            )
        } else {
            logDebug("②>> 降级拼接域名失败，未知的域名: $newHost", configCode)
            emptyList()
        }

    }

    override fun <ResultT, ReturnT> wrap(queryParams: EntityQueryParams, queryList: List<ResultT>?): ReturnT? {
        val defaultValue = queryParams.defaultValue
        val extInfo = queryParams.extInfo

        // Missing extras give an empty config code and null geo values.
        val configCode = extInfo["config_code"]?.toString() ?: ""
        val (geoCountryCode, geoAreaHost) = extInfo["countryCode"]?.toString() to extInfo["areaHost"]?.toString()

        // Only the default value's country code is used; its host is discarded.
        val (defaultCountry: String, _) = if (defaultValue is AreaHostEntity) {
            (defaultValue.countryCode ?: "") to defaultValue.host
        } else {
            "" to ""
        }

        val list: List<T>?

        if (!queryList.isNullOrEmpty()) {
            // Each matched AreaHostEntity is set to state 1 in place. A host-less entity with an
            // area is replaced by the first spliced entity, or by null when splicing yields
            // nothing.
            list = queryList.map {
                if (it is AreaHostEntity) {
                    it.state = 1
                    if (it.host.isNullOrEmpty() && it.area.isNotEmpty()) {
                        spliceAreaHost(configCode, it.area, geoAreaHost, it.tag)?.firstOrNull()
                    } else {
                        it
                    }
                } else {
                    it
                }
            } as List<T>
            logDebug("①>> 查询匹配的国家或地区码和对应域名为： $queryList", configCode)
        } else {
            logDebug("①>> 未查询到匹配的国家或地区码和对应域名", configCode)
            // With no matches, the geo country code takes precedence over the default country, and
            // the spliced entity carries an empty tag.
            list = spliceAreaHost(
                configCode,
                geoCountryCode ?: defaultCountry,
                geoAreaHost
            )
        }

        // Null elements from failed per-entity splicing, or a null list, are passed to the
        // superclass as they are.
        return super.wrap(queryParams, list)
    }

}
