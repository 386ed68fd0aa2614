/*
 * Runs an entity query for one config code against the provider the controller creates for that
 * code, then wraps the result list through an adapter. The provider's runtime type picks the path.
 * Database providers have their rows passed through an optional entity converter, and file
 * providers return their results directly. Any other provider yields an empty list. newQuery
 * returns this synchronous executor, or its observable subclass when async is set.
 */
package com.heytap.nearx.tangramconfig.impl

import com.heytap.nearx.tangramconfig.TangramConfigCtrl
import com.heytap.nearx.tangramconfig.api.EntityConverter
import com.heytap.nearx.tangramconfig.api.EntityProvider
import com.heytap.nearx.tangramconfig.api.QueryConverter
import com.heytap.nearx.tangramconfig.bean.CoreEntity
import com.heytap.nearx.tangramconfig.bean.EntityQueryParams
import com.heytap.common.Logger as Logger2
import java.util.concurrent.atomic.AtomicBoolean

internal open class QueryExecutor<T>(private val cloudConfig: TangramConfigCtrl,
  val configCode: String
) {
  val TAG = "Observable[$configCode]"

  private val entityProvider = cloudConfig.newEntityProvider(configCode,
    cloudConfig.getConfigsCodeType(configCode)) as EntityProvider<Any>

  /**
   * Makes the converter rewrite the query maps only once per executor, on the first query that has
   * a map or like filter. Later queries are not converted again.
   */
  private val isQueryConverted = AtomicBoolean()

  open fun <R> queryEntities(queryParams: EntityQueryParams, adapter: IDataWrapper = IDataWrapper.default): R {
    return realQuery(queryParams, adapter)
  }

  fun <R> realQuery(queryParams: EntityQueryParams, adapter: IDataWrapper): R {
    return try {
      val queryResult = when (entityProvider) {
        is EntityDBProvider -> {
          val converter = entityConverter<CoreEntity>(queryParams, CoreEntity::class.java)
          entityProvider.queryEntities(queryParams).filterNotNull().map {
            // A row passes through unchanged when there is no converter or its conversion returns
            // null.
            converter?.convert(it) ?: it
          }
        }
        is EntityPluginFileProvider -> {
          entityProvider.queryEntities(queryParams)
        }
        is EntityFileProvider -> {
          entityProvider.queryEntities(queryParams)
        }
        else -> kotlin.collections.emptyList<T>()
      }
      Logger2.info(cloudConfig.logger, "Query[$configCode]", "\n" + "$queryParams, " + "\nEntityProvider：${entityProvider::class.java.simpleName}, " + "\nQueryResult：$queryResult")
      adapter.wrap<T, List<Any>>(queryParams, queryResult as List<T>) as R
    } catch (e: Exception) {
      Logger2.error(cloudConfig.logger, "Query[$configCode]", "query entities failed , reason is ${e.message}")
      adapter.wrap<T, List<Any>>(queryParams, emptyList<T>()) as R
    }
  }

  private fun convertQueryParams(queryConverter: Any?, queryMap: MutableMap<String, String>?) {
    // The map's contents are replaced in place, so the same queryParams object carries the
    // converted entries. A null or empty map, or a converter that is not a QueryConverter, leaves
    // it untouched.
    if (queryMap.isNullOrEmpty() || queryConverter !is QueryConverter) return
    queryConverter.convertQuery(queryMap).let {
      queryMap.clear()
      queryMap.putAll(it)
    }
  }

  private fun <T> entityConverter(queryParams: EntityQueryParams,
    entityClass: Class<T>
  ): EntityConverter<T, *>? {

    @Suppress("UNCHECKED_CAST")
    val converter = cloudConfig.entityConverter(entityClass, queryParams.entityType()) as EntityConverter<T, *>?

    if (queryParams.getQueryMap().isNullOrEmpty() && queryParams.getQueryLike().isNullOrEmpty()) {
      return converter
    }

    if (!isQueryConverted.get()) {
      convertQueryParams(converter, queryParams.getQueryMap())
      convertQueryParams(converter, queryParams.getQueryLike())
      isQueryConverted.set(true)
    }

    return converter
  }

  companion object {
    fun <T> newQuery(cloudConfig: TangramConfigCtrl,
      configCode: String,
      async: Boolean = false
    ): QueryExecutor<T> {
      return if (async) ObservableQueryExecutor(cloudConfig,
        configCode) else QueryExecutor(cloudConfig, configCode)
    }
  }
}
