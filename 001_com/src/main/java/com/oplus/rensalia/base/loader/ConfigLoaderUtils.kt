/*
 * Picks the newer of two copies of a JSON config: the bundled asset read by the local loader and a
 * stored file read by the remote loader. Gson parses both texts into ConfigEntity<T> through a
 * hand-built parameterized type, so T survives at runtime. A missing or unparseable text becomes
 * version -1 with a null config. The higher version wins, and a tie returns the local config.
 */
package com.oplus.rensalia.base.loader

import android.text.TextUtils
import androidx.annotation.Keep
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.oplus.rensalia.base.utils.LogUtil
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

object ConfigLoaderUtils {
  @JvmStatic
  fun <T> getNewestConfig(configFileName: String, jsonClass: Class<T>): T? {
    // Passing jsonClass alone would parse only T. This type describes the wrapper
    // ConfigEntity<jsonClass>, which holds the version and the config.
    val configParameterizedType = ParameterizedTypeImpl(jsonClass)
    val localConfigJsonString = localConfigLoader.loadConfig(configFileName)
    val localConfigEntity: ConfigEntity<T> =
      parseConfigEntity(localConfigJsonString, configParameterizedType)

    val remoteConfigJsonString = remoteConfigLoader.loadConfig(configFileName)
    val remoteConfigEntity: ConfigEntity<T> =
      parseConfigEntity(remoteConfigJsonString, configParameterizedType)
    LogUtil.debug("LoaderManager", ("getNewestConfig, ").toString() + configFileName + ", localVersion=" + localConfigEntity.version + ", localConfig=" + localConfigEntity.jsonConfig + ", remoteVersion=" + remoteConfigEntity.version + ", remoteConfig=" + remoteConfigEntity.jsonConfig)
    var config: T?
    if (localConfigEntity.version > remoteConfigEntity.version) {
      LogUtil.info("LoaderManager", ("get from local, ").toString() + configFileName + ", version: " + localConfigEntity.version)
      config = localConfigEntity.jsonConfig
    } else if (remoteConfigEntity.version > localConfigEntity.version) {
      LogUtil.info("LoaderManager", ("get from remote, ").toString() + configFileName + ", version: " + remoteConfigEntity.version)
      config = remoteConfigEntity.jsonConfig
    } else {
      LogUtil.info("LoaderManager", "same ,get local config " + configFileName)
      config = localConfigEntity.jsonConfig
    }
    return config
  }

  // Describes ConfigEntity<T> so Gson can parse the generic config type
  private class ParameterizedTypeImpl internal constructor(vararg args: Type) :
    ParameterizedType {
    private val rawType: Class<*> = ConfigEntity::class.java
    private val typeArguments: Array<Type> = args as Array<Type>
    override fun getActualTypeArguments(): Array<Type> {
      return typeArguments
    }

    override fun getOwnerType(): Type? {
      return null
    }

    override fun getRawType(): Type {
      return rawType
    }

    /**
     * Equality and hash are both computed over the raw type and the type arguments by content, so
     * two instances built for the same T match.
     */
    override fun equals(o: Any?): Boolean {
      if (this === o) return true
      if (o == null || javaClass != o.javaClass) return false
      val that = o as ParameterizedTypeImpl
      return rawType == that.rawType && typeArguments.contentEquals(that.typeArguments)
    }

    override fun hashCode(): Int {
      return rawType.hashCode() * 31 + typeArguments.contentHashCode()
    }
  }

  @JvmStatic
  private fun <T> parseConfigEntity(
    localConfigJsonString: String?,
    type: Type?
  ): ConfigEntity<T> {
    // -1 ranks below any version that is zero or higher, so the other copy wins.
    if (TextUtils.isEmpty(localConfigJsonString)) {
      LogUtil.warn("LoaderManager", "getConfigEntity,jsonString empty!")
      return ConfigEntity<T>(-1, null)
    }
    var localConfigEntity: ConfigEntity<T>? = null
    try {
      // fromJson may return null, which is handled below. Only JsonSyntaxException is caught here,
      // so other exceptions from Gson reach the caller.
      localConfigEntity = Gson().fromJson(localConfigJsonString, type)
    } catch (e: JsonSyntaxException) {
      LogUtil.error("LoaderManager", "getConfigEntity json parse error:" + e.message)
    }
    if (localConfigEntity == null) {
      localConfigEntity = ConfigEntity<T>(-1, null)
    }
    return localConfigEntity
  }

  @Keep
  data class ConfigEntity<T>(
    var version: Long,
    var jsonConfig: T?
  )

  /**
   * Both loaders are created on first use. LocalConfigLoader injects its Context from Koin, so
   * Koin must be started before the first getNewestConfig call.
   */
  val remoteConfigLoader: ConfigLoader by lazy { RemoteConfigLoader() }

  val localConfigLoader: ConfigLoader by lazy { LocalConfigLoader() }
}
