/*
 * Turns JSON configuration strings into typed unit configuration objects for bundled assets, local
 * units, remote units and benchmarks. Each create method checks the string and reads unitType and
 * unitName from the parsed JSON object. It picks a concrete class by unit type first and by unit
 * name second, parses the whole string into that class through ParseUtil, then copies the raw
 * "custom" object onto the result. Remote OAP configs go through a separate Gson whose
 * deserializer copies oap-prefixed fields onto the generic unit fields. The create methods log
 * every failure and return null instead of throwing.
 */
package com.oplus.rensalia.configuration.data.base

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.ParseUtil
import com.oplus.rensalia.configuration.data.UnitType
import com.oplus.aiunit.configuration.data.base.UnitConfig
import com.oplus.rensalia.configuration.data.assets.AssetDetectorConfig
import com.oplus.rensalia.configuration.data.assets.AssetEraserConfig
import com.oplus.rensalia.configuration.data.assets.AssetModelConfig
import com.oplus.rensalia.configuration.data.assets.AssetOapConfig
import com.oplus.rensalia.configuration.data.assets.AssetOcrDetectorConfig
import com.oplus.rensalia.configuration.data.assets.AssetUnitConfig
import com.oplus.rensalia.configuration.data.local.CallSummaryDetectorConfig
import com.oplus.rensalia.configuration.data.local.CloudEraserConfig
import com.oplus.rensalia.configuration.data.local.DetectorConfig
import com.oplus.rensalia.configuration.data.local.ModelConfig
import com.oplus.rensalia.configuration.data.local.OapConfig
import com.oplus.rensalia.configuration.data.local.OcrDetectorConfig
import com.oplus.rensalia.configuration.data.local.SpeechAsrConfig
import com.oplus.rensalia.configuration.data.remote.RemoteDetectorConfig
import com.oplus.rensalia.configuration.data.remote.RemoteEraserConfig
import com.oplus.rensalia.configuration.data.remote.RemoteModelConfig
import com.oplus.rensalia.configuration.data.remote.RemoteOapConfig
import com.oplus.rensalia.configuration.data.remote.RemoteOcrDetectorConfig
import com.oplus.rensalia.configuration.data.remote.RemoteUnitConfig
import java.lang.reflect.Type

/**
 * class to parse configration
 */
object ConfigParser {
    private const val TAG = "ConfigParser"
    /**
     * JSON keys read from the raw object before full parsing, only to choose which config class to
     * parse into.
     */
    private const val UNIT_TYPE = "unitType"
    private const val UNIT_NAME = "unitName"

    /**
     * Plain Gson with no adapters. RemoteOapConfigDeserializer parses through this instance, not
     * remoteOapGson; if it used remoteOapGson, the nested fromJson would call the deserializer
     * again and recurse without end.
     */
    private val defaultGson by lazy {
        Gson()
    }

    /**
     * Built on first use. The adapter is registered for the exact RemoteOapConfig class, so only
     * requests for that type go through the deserializer.
     */
    private val remoteOapGson by lazy {
        val gsonBuilder = GsonBuilder()
        gsonBuilder.registerTypeAdapter(RemoteOapConfig::class.java, RemoteOapConfigDeserializer())
        gsonBuilder.create()
    }

    /**
     * Parses the element by plain reflection, then copies oapName, oapApi, oapId and oapVersion
     * onto unitName, detectName, unitId and unitVersion. It does the same for oaxId, oaxType and
     * oaxVersion on each fileList entry, so code that reads the generic unit fields sees the OAP
     * values. Any unitName, unitId or similar value present in the JSON is overwritten by the
     * copy.
     */
    class RemoteOapConfigDeserializer : JsonDeserializer<RemoteOapConfig> {
        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): RemoteOapConfig {
            // Only JsonSyntaxException is caught. The default-constructed config still gets the
            // field copies below, so callers get an object rather than an exception. Other
            // exception types propagate to the caller.
            val remoteOapConfig = try {
                defaultGson.fromJson(json, RemoteOapConfig::class.java)
            } catch (e: JsonSyntaxException) {
                LogUtil.error(TAG, "fromJsonOap error:$e")
                RemoteOapConfig()
            }
            remoteOapConfig.unitName = remoteOapConfig.oapName
            remoteOapConfig.detectName = remoteOapConfig.oapApi
            remoteOapConfig.unitId = remoteOapConfig.oapId
            remoteOapConfig.unitVersion = remoteOapConfig.oapVersion

            // A missing fileList skips the per-file mapping; the top-level mapping above has
            // already run.
            remoteOapConfig.fileList?.forEach {
                it.unitId = it.oaxId
                it.unitType = it.oaxType
                it.unitVersion = it.oaxVersion
            }
            return remoteOapConfig
        }
    }

    /**
     * Exposes the adapter-free Gson, the same lazily created instance on every access.
     */
    val gson: Gson
        get() = defaultGson

    /**
     * 解析云端算子配置
     */
    @Suppress("TooGenericExceptionCaught")
    fun <T> fromJsonOap(jsonStr: String, type: Type): T {
        return remoteOapGson.fromJson(jsonStr, type)
    }

    /**
     * Used by createFromBenchMarkJsonStr for detectors. It follows the same order as the detector
     * branch of createFromJsonStr: OCR, then local call summary, then plain DetectorConfig. A name
     * that passes both checks is parsed as OcrDetectorConfig.
     */
    private fun parseDetectorConfig(jsonStr: String, unitName: String): UnitConfig? {
        return if (UnitConfig.isOcr(unitName)) {
            ParseUtil.parseJsonFromString(jsonStr, object : TypeToken<OcrDetectorConfig>() {}.type)
        } else if (UnitConfig.isLocalCallSummary(unitName)) {
            ParseUtil.parseJsonFromString(jsonStr, object : TypeToken<CallSummaryDetectorConfig>() {}.type)
        } else {
            ParseUtil.parseJsonFromString(jsonStr, object : TypeToken<DetectorConfig>() {}.type)
        }
    }
    @Suppress("ReturnCount")
    fun createAssetUnitConfigFromJsonStr(jsonStr: String?): AssetUnitConfig? {
        if (jsonStr.isNullOrEmpty()) {
            LogUtil.warn(TAG, "createAssetFromJson failed: jsonStr is null or empty")
            return null
        }

        try {
            // parseString throws on malformed text, and asJsonObject throws if the top level is an
            // array or primitive. The outer catch handles both.
            val jsonObject = JsonParser.parseString(jsonStr).asJsonObject
            // A unitType holding an object, an array or an explicit JSON null makes asString
            // throw, which also ends in the outer catch.
            val unitType = jsonObject.get(UNIT_TYPE)?.asString
            if (unitType.isNullOrEmpty()) {
                LogUtil.warn(TAG, "createAssetFromJson failed: unitType is null or empty")
                return null
            }
            // A missing unitName defaults to empty, so the name predicates below always get a
            // non-null argument.
            val unitName = jsonObject.get(UNIT_NAME)?.asString ?: ""
            // Type checks come before name checks, so the unit name only selects the class when
            // unitType is not detector, model or OAP. For example, unitType "detector" with a
            // cloud-eraser name becomes AssetDetectorConfig, not AssetEraserConfig.
            val assetConfig: AssetUnitConfig? = when {
                UnitType.isDetector(unitType) -> {
                    if (UnitConfig.isOcr(unitName)) {
                        // The TypeToken names the subclass, so Gson builds an
                        // AssetOcrDetectorConfig; the type argument only widens it to
                        // AssetDetectorConfig.
                        ParseUtil.parseJsonFromString<AssetDetectorConfig>(jsonStr, object : TypeToken<AssetOcrDetectorConfig>() {}.type)
                    } else {
                        ParseUtil.parseJsonFromString<AssetDetectorConfig>(jsonStr, object : TypeToken<AssetDetectorConfig>() {}.type)
                    }
                }

                UnitType.isModel(unitType) -> {
                    ParseUtil.parseJsonFromString<AssetModelConfig>(jsonStr, object : TypeToken<AssetModelConfig>() {}.type)
                }
                UnitType.isOap(unitType) -> {
                    val oapConfig = ParseUtil.parseJsonFromString<AssetOapConfig>(jsonStr, object : TypeToken<AssetOapConfig>() {}.type)
                    // Adaptation runs only when parsing produced an object; a null result is
                    // passed through unchanged.
                    oapConfig?.adaptAssetOapConfig()
                    oapConfig
                }
                UnitConfig.isCloudEraser(unitName) -> {
                    ParseUtil.parseJsonFromString<AssetEraserConfig>(jsonStr, object : TypeToken<AssetEraserConfig>() {}.type)
                }
                else -> {
                    ParseUtil.parseJsonFromString<AssetUnitConfig>(jsonStr, object : TypeToken<AssetUnitConfig>() {}.type)
                }
            }
            // "custom" is copied from the raw JSON object. If the key is absent, custom becomes
            // null. If it is not an object, getAsJsonObject throws a ClassCastException; the catch
            // swallows it and the config is still returned.
            try {
                assetConfig?.custom = jsonObject.getAsJsonObject("custom")
            }catch (e: Throwable){
                //do nothing
            }
            LogUtil.debug(TAG, "createAssetFromJson succeed: config = $assetConfig")
            return assetConfig
        } catch (e: Throwable) {
            val realEx: Throwable? = e
            if (realEx != null) {
                LogUtil.warnWithThrowable(TAG, "createAssetFromJson failed:", realEx)
            } else {
                LogUtil.warn(TAG, "createAssetFromJson failed: unknown reason")
            }
            return null
        }
    }

    @Suppress("ReturnCount")
    fun createFromJsonStr(jsonStr: String?): UnitConfig? {
        if (jsonStr.isNullOrEmpty()) {
            LogUtil.warn(TAG, "createFromJson failed: jsonStr is null or empty")
            return null
        }

        try {
            val jsonObject = JsonParser.parseString(jsonStr).asJsonObject
            val unitType = jsonObject.get(UNIT_TYPE)?.asString
            if (unitType.isNullOrEmpty()) {
                LogUtil.warn(TAG, "createFromJson failed: unitType is null or empty")
                return null
            }
            val unitName = jsonObject.get(UNIT_NAME)?.asString ?: ""
            // Same precedence as the asset variant: unit type decides first, and unitName matters
            // only inside the detector branch or when no type check matches.
            val configuration: UnitConfig? = when {
                UnitType.isDetector(unitType) -> {
                    if (UnitConfig.isOcr(unitName)) {
                        ParseUtil.parseJsonFromString<DetectorConfig>(jsonStr, object : TypeToken<OcrDetectorConfig>() {}.type)
                    } else if (UnitConfig.isLocalCallSummary(unitName)) {
                        ParseUtil.parseJsonFromString<DetectorConfig>(jsonStr, object : TypeToken<CallSummaryDetectorConfig>() {}.type)
                    } else {
                        ParseUtil.parseJsonFromString<DetectorConfig>(jsonStr, object : TypeToken<DetectorConfig>() {}.type)
                    }
                }

                UnitType.isModel(unitType) -> {
                    ParseUtil.parseJsonFromString<ModelConfig>(jsonStr, object : TypeToken<ModelConfig>() {}.type)
                }

                UnitType.isOap(unitType) -> {
                    ParseUtil.parseJsonFromString<OapConfig>(jsonStr, object : TypeToken<OapConfig>() {}.type)
                }

                // Checked before isCloudEraser, so a name that passes both checks yields
                // SpeechAsrConfig.
                UnitConfig.isSpeechAsr(unitName) -> {
                    ParseUtil.parseJsonFromString<SpeechAsrConfig>(jsonStr, object : TypeToken<SpeechAsrConfig>() {}.type)
                }
                UnitConfig.isCloudEraser(unitName) -> {
                    ParseUtil.parseJsonFromString<CloudEraserConfig>(jsonStr, object : TypeToken<CloudEraserConfig>() {}.type)
                }
                else -> {
                    ParseUtil.parseJsonFromString<UnitConfig>(jsonStr, object : TypeToken<UnitConfig>() {}.type)
                }
            }
            try {
                configuration?.custom = jsonObject.getAsJsonObject("custom")
            }catch (e: Throwable){
                //do nothing
            }
            LogUtil.debug(TAG, "createFromJson succeed: config = $configuration")
            return configuration
        } catch (e: Throwable) {
            val realEx: Throwable? = e
            if (realEx != null) {
                LogUtil.warnWithThrowable(TAG, "createFromJson failed:", realEx)
            } else {
                LogUtil.warn(TAG, "createFromJson failed: unknown reason")
            }
            return null
        }
    }

    @Suppress("ReturnCount")
    fun createRemoteFromJsonStr(jsonStr: String?): RemoteUnitConfig? {
        if (jsonStr.isNullOrEmpty()) {
            LogUtil.warn(TAG, "createRemoteFromJsonStr failed: jsonStr is null or empty")
            return null
        }
        try {
            val jsonObject = JsonParser.parseString(jsonStr).asJsonObject
            val unitType = jsonObject.get(UNIT_TYPE)?.asString
            if (unitType.isNullOrEmpty()) {
                LogUtil.warn(TAG, "createRemoteFromJsonStr failed: unitType is null or empty")
                return null
            }
            val unitName = jsonObject.get(UNIT_NAME)?.asString ?: ""
            val remoteConfig: RemoteUnitConfig? = when {
                UnitType.isDetector(unitType) -> {
                    if (UnitConfig.isOcr(unitName)) {
                        // Builds RemoteOcrDetectorConfig and holds it typed as its parent
                        // RemoteDetectorConfig.
                        ParseUtil.parseJsonFromString<RemoteDetectorConfig>(jsonStr, object : TypeToken<RemoteOcrDetectorConfig>() {}.type)
                    } else {
                        ParseUtil.parseJsonFromString<RemoteDetectorConfig>(jsonStr, object : TypeToken<RemoteDetectorConfig>() {}.type)
                    }
                }

                UnitType.isModel(unitType) -> {
                    ParseUtil.parseJsonFromString<RemoteModelConfig>(jsonStr, object : TypeToken<RemoteModelConfig>() {}.type)
                }
                UnitType.isOap(unitType) -> {
                    fromJsonOap<RemoteOapConfig>(jsonStr, object : TypeToken<RemoteOapConfig>() {}.type)
                }
                UnitConfig.isCloudEraser(unitName) -> {
                    // On success, logs hostName together with the full input JSON at info level,
                    // then returns the parsed config.
                    val config = ParseUtil.parseJsonFromString<RemoteEraserConfig>(jsonStr, object : TypeToken<RemoteEraserConfig>() {}.type)
                    if (config != null) {
                        LogUtil.info(TAG, "isCloudEraser RemoteEraserConfig.hostName:${config.hostName} from jsonStr:$jsonStr")
                        config
                    } else {
                        null
                    }
                }
                else -> {
                    ParseUtil.parseJsonFromString<RemoteUnitConfig>(jsonStr, object : TypeToken<RemoteUnitConfig>() {}.type)
                }
            }
            try {
                // Same handling of "custom" as the other variants: a missing key leaves custom
                // null, and a non-object value is ignored.
                remoteConfig?.custom = jsonObject.getAsJsonObject("custom")
            } catch (e: Throwable) {
                //do nothing
            }
            LogUtil.debug(TAG, "createRemoteFromJsonStr succeed: config = $remoteConfig")
            return remoteConfig
        } catch (e: Throwable) {
            val realEx: Throwable? = e
            if (realEx != null) {
                LogUtil.errorWithThrowable(TAG, "createRemoteFromJsonStr failed:", realEx)
            } else {
                LogUtil.warn(TAG, "createRemoteFromJsonStr failed: unknown reason")
            }
            return null
        }
    }
    @Suppress("ReturnCount")
    fun createFromBenchMarkJsonStr(jsonStr: String?): UnitConfig? {
        if (jsonStr.isNullOrEmpty()) {
            LogUtil.warn(TAG, "createFromBenchMarkJsonStr failed: jsonStr is null or empty")
            return null
        }

        try {
            val jsonObject = JsonParser.parseString(jsonStr).asJsonObject
            val unitType = jsonObject.get(UNIT_TYPE)?.asString
            if (unitType.isNullOrEmpty()) {
                LogUtil.warn(TAG, "createFromBenchMarkJsonStr failed: unitType is null or empty")
                return null
            }
            val unitName = jsonObject.get(UNIT_NAME)?.asString ?: ""
            val configuration: UnitConfig? = when {
                // parseDetectorConfig returns UnitConfig?, so the result is not narrowed to
                // DetectorConfig here.
                UnitType.isDetector(unitType) -> parseDetectorConfig(jsonStr, unitName)
                UnitType.isModel(unitType) -> ParseUtil.parseJsonFromString<ModelConfig>(jsonStr, object : TypeToken<ModelConfig>() {}.type)
                UnitType.isOap(unitType) -> {
                    val assetOapConfig = ParseUtil.parseJsonFromString<AssetOapConfig>(jsonStr, object : TypeToken<AssetOapConfig>() {}.type)
                    assetOapConfig?.adaptAssetOapConfig()
                    assetOapConfig
                }
                UnitConfig.isSpeechAsr(unitName) -> ParseUtil.parseJsonFromString<SpeechAsrConfig>(jsonStr, object : TypeToken<SpeechAsrConfig>() {}.type)
                UnitConfig.isCloudEraser(unitName) -> ParseUtil.parseJsonFromString<CloudEraserConfig>(jsonStr, object : TypeToken<CloudEraserConfig>() {}.type)
                else -> ParseUtil.parseJsonFromString<UnitConfig>(jsonStr, object : TypeToken<UnitConfig>() {}.type)
            }
            try {
                // As in the other variants, a non-object "custom" is ignored and the parsed config
                // is still returned.
                configuration?.custom = jsonObject.getAsJsonObject("custom")
            } catch (ignored: Throwable) {
                // do nothing
            }
            LogUtil.debug(TAG, "createFromBenchMarkJsonStr succeed: config = $configuration")
            return configuration
        } catch (e: Throwable) {
            val realEx: Throwable? = e
            if (realEx != null) {
                LogUtil.warnWithThrowable(TAG, "createFromBenchMarkJsonStr failed:", realEx)
            } else {
                LogUtil.warn(TAG, "createFromBenchMarkJsonStr failed: unknown reason")
            }
            return null
        }
    }
}
