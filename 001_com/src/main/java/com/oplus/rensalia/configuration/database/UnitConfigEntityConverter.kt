/*
 * Converts a unit configuration object into per-attribute database rows and rebuilds it from those
 * rows. The write path reflects over the configuration's properties. Each value goes through
 * createEntity, which stores it as a string tagged with a value type: Booleans become "1" or "0",
 * numbers become decimal text, and lists and objects become Gson JSON. The read path checks that
 * all rows belong to one named unit and chooses the concrete configuration subclass from the
 * stored unit type and name. It fills subclass-only fields first, then applies every general
 * attribute. Both directions use the same Gson instance, so JSON written here is read back with
 * the same settings.
 */
package com.oplus.rensalia.configuration.database

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.wholepack.UnitInfo
import com.oplus.rensalia.configuration.data.RunningInfo
import com.oplus.rensalia.configuration.data.UnitType
import com.oplus.rensalia.configuration.data.assets.AssetOapConfig
import com.oplus.rensalia.configuration.data.base.ConfigParser
import com.oplus.rensalia.configuration.data.base.ForceUpdateConfig
import com.oplus.aiunit.configuration.data.base.UnitConfig
import com.oplus.aiunit.configuration.data.base.UpdateBroadcastInfo
import com.oplus.rensalia.configuration.data.local.CallSummaryDetectorConfig
import com.oplus.rensalia.configuration.data.local.CloudEraserConfig
import com.oplus.rensalia.configuration.data.local.DetectorConfig
import com.oplus.rensalia.configuration.data.local.ModelConfig
import com.oplus.rensalia.configuration.data.local.OapConfig
import com.oplus.rensalia.configuration.data.local.OcrDetectorConfig
import com.oplus.rensalia.configuration.data.local.SpeechAsrConfig
import com.oplus.rensalia.downloadmanager.data.AIFile
import kotlin.jvm.Transient
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties

/**
 * Converts a [UnitConfig] to a list of [ConfigEntity] and back.
 */
class UnitConfigEntityConverter {
    companion object {
        private const val TAG = "UnitConfigToEntityConverter"
    }

    /**
     * Shared with ConfigParser, so adapters and naming used when parsing configurations also apply
     * to the JSON stored in entity values.
     */
    val gson: Gson = ConfigParser.gson

    /**
     * Returns null both for a null input and for malformed JSON, so callers leave the target field
     * untouched in either case. The anonymous TypeToken keeps the full generic type, so List<Int>
     * parses with Int elements rather than Gson's default numbers. Only JsonSyntaxException is
     * caught; any other Gson failure propagates to the caller.
     */
    private inline fun <reified T> parseWithGson(stringValue: String?): T? {
        stringValue ?: return null

        return try {
            gson.fromJson(stringValue, object : TypeToken<T>(){}.type)
        } catch (e: JsonSyntaxException) {
            LogUtil.warn(TAG, "parseWithGson, JsonSyntaxException: $e")
            null
        }
    }

    /**
     * Copies each recognised attribute onto unitConfig by matching the entity's attributeId. Ids
     * with no branch, including subclass-only attributes such as engines or hostname, are ignored
     * here. A null value, an unparseable number or bad JSON leaves the field at its current value.
     * For example, unitVersion "12" becomes 12L, while "abc" gives null from toLongOrNull and is
     * skipped. If two rows share an attributeId, the one iterated later overwrites the earlier
     * one.
     */
    @Suppress("ComplexMethod", "NestedBlockDepth", "CyclomaticComplexMethod")
    private fun assignGeneralProperties(unitConfig: UnitConfig, entitiesSet: Set<ConfigEntity>) {
        entitiesSet.forEach { entity ->
            when(entity.attributeId) {
                Attributes.UNIT_NAME.unchangeableId -> entity.value?.let {
                    unitConfig.unitName = it
                }
                Attributes.UNIT_ID.unchangeableId -> entity.value?.toIntOrNull()?.let {
                    unitConfig.unitId = it
                }
                Attributes.DETECT_NAME.unchangeableId -> entity.value?.let {
                    unitConfig.detectName = it
                }
                Attributes.UNIT_TYPE.unchangeableId -> entity.value?.let {
                    unitConfig.unitType = it
                }
                Attributes.UNIT_VERSION.unchangeableId -> entity.value?.toLongOrNull()?.let {
                    unitConfig.unitVersion = it
                }
                Attributes.PUBLISH_VERSION.unchangeableId -> entity.value?.toLongOrNull()?.let {
                    unitConfig.publishVersion = it
                }
                Attributes.PRIORITY.unchangeableId -> entity.value?.toIntOrNull()?.let {
                    unitConfig.priority = it
                }
                // Boolean attributes accept only the exact strings written by createEntity; any
                // other text, such as "true", leaves the field unchanged.
                Attributes.DISABLED.unchangeableId -> entity.value?.assignBooleanTo {
                    unitConfig.disabled = it
                }
                Attributes.DISABLE_TYPE.unchangeableId -> entity.value?.toIntOrNull()?.let {
                    unitConfig.disableType = it
                }
                // The list and object attributes below hold JSON produced by gson.toJson in
                // createEntity; they are parsed back with the element type named in each call.
                Attributes.WHITE_APPS.unchangeableId -> parseWithGson<List<String>>(entity.value)?.let {
                    unitConfig.whiteApps = it
                }
                Attributes.BLACK_APPS.unchangeableId -> parseWithGson<List<String>>(entity.value)?.let {
                    unitConfig.blackApps = it
                }
                Attributes.SELL_SKIP.unchangeableId -> entity.value?.assignBooleanTo {
                    unitConfig.sellSkip = it
                }
                Attributes.SELL_ENABLE.unchangeableId -> entity.value?.assignBooleanTo {
                    unitConfig.sellEnable = it
                }
                Attributes.PRE_OTA_ENABLE.unchangeableId -> entity.value?.assignBooleanTo {
                    unitConfig.preOtaEnable = it
                }
                Attributes.MIN_PROTOCOL.unchangeableId -> entity.value?.toIntOrNull()?.let {
                    unitConfig.minProtocol = it
                }
                Attributes.MIN_API.unchangeableId -> entity.value?.toIntOrNull()?.let {
                    unitConfig.minApi = it
                }
                Attributes.PROCESS.unchangeableId -> entity.value?.let {
                    unitConfig.process = it
                }
                Attributes.RELATES.unchangeableId -> parseWithGson<List<Int>>(entity.value)?.let {
                    unitConfig.relates = it
                }
                Attributes.SCENES.unchangeableId -> parseWithGson<List<String>>(entity.value)?.let {
                    unitConfig.scenes = it
                }
                Attributes.ODM_TYPE_FILTER.unchangeableId -> parseWithGson<List<String>>(entity.value)?.let {
                    unitConfig.odmTypeFilter = it
                }
                Attributes.IS_LLM.unchangeableId -> entity.value?.assignBooleanTo {
                    unitConfig.isLLM = it
                }
                Attributes.ATTACH_LLM.unchangeableId -> entity.value?.assignBooleanTo {
                    unitConfig.attachLLM = it
                }
                Attributes.IS_CLOUD_API.unchangeableId -> entity.value?.assignBooleanTo {
                    unitConfig.isCloudApi = it
                }
                Attributes.PRELOAD.unchangeableId -> entity.value?.assignBooleanTo {
                    unitConfig.preload = it
                }
                Attributes.NEED_LOGIN.unchangeableId -> entity.value?.assignBooleanTo {
                    unitConfig.needLogin = it
                }
                Attributes.NEED_APPLY.unchangeableId -> entity.value?.assignBooleanTo {
                    unitConfig.needApply = it
                }
                Attributes.RUNNING_INFO.unchangeableId -> parseWithGson<RunningInfo>(entity.value)?.let {
                    unitConfig.runningInfo = it
                }
                Attributes.TAGS.unchangeableId -> entity.value?.let {
                    unitConfig.tags = it
                }
                // The custom value is kept as a raw JsonObject tree, matching the JSON_OBJECT
                // branch on the write side.
                Attributes.CUSTOM.unchangeableId -> parseWithGson<JsonObject>(entity.value)?.let {
                    unitConfig.custom = it
                }
                Attributes.NEED_SCHEDULE.unchangeableId -> entity.value?.assignBooleanTo {
                    unitConfig.needSchedule = it
                }
                Attributes.NEED_PROCESS.unchangeableId -> entity.value?.assignBooleanTo {
                    unitConfig.needProcess = it
                }
                Attributes.NOT_ALLOW_PREEMPT.unchangeableId -> entity.value?.assignBooleanTo {
                    unitConfig.notAllowPreempt = it
                }
                Attributes.IS_WHOLE_PACK.unchangeableId -> entity.value?.assignBooleanTo {
                    unitConfig.isWholePack = it
                }
                Attributes.CAN_BATCH_FORCE_OVERRIDE.unchangeableId -> entity.value?.assignBooleanTo {
                    unitConfig.canBatchForceOverride = it
                }
                Attributes.BATCH_FILE.unchangeableId -> parseWithGson<AIFile>(entity.value)?.let {
                    unitConfig.batchFile = it
                }
                // The map is parsed with String keys and UnitInfo values; a JSON object with any
                // other shape fails or yields whatever Gson can bind.
                Attributes.BATCH_CHECK_INFO.unchangeableId -> parseWithGson<Map<String, UnitInfo>>(entity.value)?.let {
                    unitConfig.batchCheckInfo = it
                }
                Attributes.WHITE_MODELS.unchangeableId -> entity.value?.let {
                    unitConfig.whiteModels = it
                }
                Attributes.WHITE_REGIONS.unchangeableId -> entity.value?.let {
                    unitConfig.whiteRegions = it
                }
                Attributes.MIN_COLOR_API.unchangeableId -> entity.value?.toIntOrNull()?.let {
                    unitConfig.minColorApi = it
                }
                Attributes.MIN_ANDROID_API.unchangeableId -> entity.value?.toIntOrNull()?.let {
                    unitConfig.minAndroidApi = it
                }
                Attributes.MIN_RAM.unchangeableId -> entity.value?.toIntOrNull()?.let {
                    unitConfig.minRam = it
                }
                Attributes.OTA_RANGE.unchangeableId -> entity.value?.let {
                    unitConfig.otaRange = it
                }
                Attributes.BLACK_OPERATORS.unchangeableId -> entity.value?.let {
                    unitConfig.blackOperators = it
                }
                Attributes.AUTO_DOWNLOAD.unchangeableId -> entity.value?.assignBooleanTo {
                    unitConfig.autoDownload = it
                }
                Attributes.AUTO_UNINSTALL.unchangeableId -> entity.value?.assignBooleanTo {
                    unitConfig.autoUninstall = it
                }
                Attributes.GLOBAL_PUBLISH_VERSION.unchangeableId -> entity.value?.toLongOrNull()?.let {
                    unitConfig.globalPublishVersion = it
                }
                Attributes.UPDATE_BROADCAST.unchangeableId -> parseWithGson<UpdateBroadcastInfo>(entity.value)?.let {
                    unitConfig.updateBroadcast = it
                }
                Attributes.EXEMPT_LLM_AUTO_DOWNLOAD.unchangeableId -> entity.value?.assignBooleanTo {
                    unitConfig.exemptLLMAutoDownload = it
                }
                Attributes.SOURCE_REGION.unchangeableId -> entity.value?.let {
                    unitConfig.sourceRegion = it
                }
                Attributes.AUTO_DOWN_LOAD_PRIORITY.unchangeableId -> entity.value?.toIntOrNull()?.let {
                    unitConfig.autoDownloadPriority = it
                }
                Attributes.FORCE_TOP_PRIORITY.unchangeableId -> entity.value?.assignBooleanTo {
                    unitConfig.forceTopPriority = it
                }
                // This is the last branch; there is no else, so attribute ids not listed in this
                // when are silently dropped.
                Attributes.FORCE_UPDATE_VERSION_LIST.unchangeableId ->
                    parseWithGson<List<ForceUpdateConfig>>(entity.value)?.let {
                        unitConfig.forceUpdateVersionList = it
                    }
            }
        }
    }

    /**
     * Mirrors the Boolean encoding in createEntity: "1" calls block with true, "0" with false.
     * Null or any other string calls nothing, so the caller's default value survives.
     */
    private fun String?.assignBooleanTo(block: (Boolean) -> Unit)  {
        if ("1" == this) {
            block(true)
        } else if ("0" == this) {
            block(false)
        }
    }

    /**
     * Order of checks decides the subclass. Unit type is tested first (detector, model, oap), and
     * only then the name tests for speech ASR and cloud eraser. A unit whose type is a detector
     * therefore gets a detector config even if its name would also match a later name test.
     * Subclass fields are filled by the create helpers before the general attributes are applied.
     * A NumberFormatException anywhere in building or assigning makes the whole result null.
     */
    private fun createUnitConfig(unitType: String, unitName: String, entitiesSet: Set<ConfigEntity>): UnitConfig? {
        try {
            val unitConfig = when {
                UnitType.isDetector(unitType) -> createDetectorConfig(unitName, entitiesSet)

                UnitType.isModel(unitType) -> {
                    ModelConfig()
                }

                UnitType.isOap(unitType) -> {
                    createOapConfig(entitiesSet)
                }

                UnitConfig.isSpeechAsr(unitName) -> {
                    SpeechAsrConfig()
                }

                UnitConfig.isCloudEraser(unitName) -> {
                    createCloudEraserConfig(entitiesSet)
                }

                else -> UnitConfig()
            }
            assignGeneralProperties(unitConfig, entitiesSet)
            return unitConfig
        } catch (e: NumberFormatException) {
            LogUtil.warn(TAG, "createAndAssignUnitConfig, cast exception, $e")
        }
        return null
    }

    /**
     * OCR is checked before local call summary, so a name that satisfies both gets the OCR
     * subclass. The engine lists come from the first matching row only. A present but malformed
     * JSON value sets the field to null, because parseWithGson returns null.
     */
    private fun createDetectorConfig(unitName: String, entitiesSet: Set<ConfigEntity>): DetectorConfig {
        val detectorConfig = if (UnitConfig.isOcr(unitName)) {
            createOcrDetectorConfig(entitiesSet)
        } else if (UnitConfig.isLocalCallSummary(unitName)){
            CallSummaryDetectorConfig()
        } else {
            DetectorConfig()
        }

        entitiesSet.firstOrNull {
            Attributes.ENGINES.unchangeableId == it.attributeId
        }?.value?.let {
            detectorConfig.engines = parseWithGson<List<Int>?>(it)
        }

        entitiesSet.firstOrNull {
            Attributes.OPT_ENGINES.unchangeableId == it.attributeId
        }?.value?.let {
            detectorConfig.optEngines = parseWithGson<List<Int>?>(it)
        }
        return detectorConfig
    }

    /**
     * The static OCR flag follows the same "1"/"0" rule as assignBooleanTo; a missing row or any
     * other value keeps OcrDetectorConfig's default.
     */
    private fun createOcrDetectorConfig(entitiesSet: Set<ConfigEntity>): OcrDetectorConfig {
        val ocrDetectorConfig = OcrDetectorConfig()

        entitiesSet.firstOrNull {
            Attributes.IS_STATIC_OCR_ENABLE.unchangeableId == it.attributeId
        }?.value?.run {
            if ("1" == this) {
                ocrDetectorConfig.isStaticOcrEnable = true
            } else if ("0" == this) {
                ocrDetectorConfig.isStaticOcrEnable = false
            }
        }
        return ocrDetectorConfig
    }

    /**
     * The host name is copied verbatim; an absent row or a null value leaves the default from
     * CloudEraserConfig.
     */
    private fun createCloudEraserConfig(entitiesSet: Set<ConfigEntity>): CloudEraserConfig {
        val cloudEraserConfig = CloudEraserConfig()
        entitiesSet.firstOrNull {
            Attributes.HOSTNAME.unchangeableId == it.attributeId
        }?.value?.let {
            cloudEraserConfig.hostName = it
        }
        return cloudEraserConfig
    }

    /**
     * Reads oaa and optOaa from their first matching rows, each parsed as a JSON list of Int. A
     * row whose JSON is malformed sets that field to null.
     */
    private fun createOapConfig(entitiesSet: Set<ConfigEntity>): OapConfig {
        val oapConfig = OapConfig()
        entitiesSet.firstOrNull {
            Attributes.OAA.unchangeableId == it.attributeId
        }?.value?.let {
            oapConfig.oaa = parseWithGson<List<Int>?>(it)
        }

        entitiesSet.firstOrNull {
            Attributes.OPT_OAA.unchangeableId == it.attributeId
        }?.value?.let {
            oapConfig.optOaa = parseWithGson<List<Int>?>(it)
        }
        return oapConfig
    }

    /**
     * Converting [unitConfig] to list of [ConfigEntity].
     */
    fun unitConfigToEntities(unitConfig: UnitConfig): List<ConfigEntity> {
        // Member properties of the runtime class, including inherited ones, except @Transient ones
        val props: List<KProperty1<out UnitConfig, *>> = unitConfig::class.memberProperties.filter { props ->
            props.annotations.none {
                it is Transient
            }
        }

        val result: MutableList<ConfigEntity> = ArrayList()
        props.forEach { prop ->
            val key = prop.name
            val value = prop.getter.call(unitConfig)
            createEntity(unitConfig.unitName, key, value)?.let {
                result.add(it)
            }
        }

        subClassFieldToEntities(unitConfig, result.toMutableList())

        return result
    }

    /**
     * Adds the subclass-specific attributes, choosing the branch by unit type first and then by
     * name, in the same order as createUnitConfig. In the detector branch, a null engines list
     * returns from the whole function, so optEngines and the OCR flag are then not added either.
     * The same applies to a null optEngines and the OCR flag. A unit type that does not match its
     * runtime class raises ClassCastException, which is logged and ends processing.
     */
    private fun subClassFieldToEntities(
        unitConfig: UnitConfig,
        list: MutableList<ConfigEntity>
    ) {
        try {
            val unitType = unitConfig.unitType
            val unitName = unitConfig.unitName
            when {
                UnitType.isDetector(unitType) -> {
                    val engines = (unitConfig as DetectorConfig).engines ?: return
                    createEntity(unitName, Attributes.ENGINES.propertyName, engines)?.let {entity ->
                        list.add(entity)
                    }
                    val optEngines = unitConfig.optEngines ?: return
                    createEntity(unitName, Attributes.OPT_ENGINES.propertyName, optEngines)?.let {entity ->
                        list.add(entity)
                    }
                    if (UnitConfig.isOcr(unitName)) {
                        (unitConfig as OcrDetectorConfig).isStaticOcrEnable.let {
                            createEntity(unitName, Attributes.IS_STATIC_OCR_ENABLE.propertyName, it)?.let { entity ->
                                list.add(entity)
                            }
                        }
                    }
                }
                // Both OapConfig and AssetOapConfig carry oaa; any other class returns without
                // adding a row. Only oaa is written here; optOaa is not handled in this branch.
                UnitType.isOap(unitType) -> {
                    val oaa = when(unitConfig) {
                        is OapConfig -> unitConfig.oaa
                        is AssetOapConfig -> (unitConfig).oaa
                        else -> return
                    }
                    createEntity(unitName, Attributes.OAA.propertyName, oaa)?.let {entity ->
                        list.add(entity)
                    }
                }
                UnitConfig.isCloudEraser(unitName) -> {
                    (unitConfig as CloudEraserConfig).hostName.let {
                        createEntity(unitName, Attributes.HOSTNAME.propertyName, it)?.let { entity ->
                            list.add(entity)
                        }
                    }
                }
            }
        } catch (e: ClassCastException) {
            LogUtil.warn(TAG, "ClassCastException, when casting:${unitConfig.unitName}," +
                    " type:${unitConfig.unitType}, $e")
        }
    }

    /**
     * Returns null when the property name has no Attributes entry. Otherwise it picks the value
     * type by the first matching runtime check, so the branch order matters. For example, true
     * becomes type BOOLEAN with value "1", and listOf(1, 2) becomes LIST with value "[1,2]".
     * assignGeneralProperties later turns "[1,2]" back into a List<Int>.
     */
    private fun createEntity(name: String, propName: String, value: Any?): ConfigEntity? {
        val finalKey = Attributes.fromPropertyName(propName)
        if (finalKey == null) {
            LogUtil.warn(TAG, "createEntity, fail to find the attribute: $propName")
            return null
        }
        return when {
            // Null is tested first because the is checks below would all fail for it. It is stored
            // with a null value rather than a JSON "null" string.
            value == null -> {
                ConfigEntity(name, finalKey, ValueType.NULL.unchangeableId, null)
            }
            value is String -> ConfigEntity(name, finalKey, ValueType.STRING.unchangeableId, value)

            value is Boolean -> ConfigEntity(name, finalKey, ValueType.BOOLEAN.unchangeableId, if (value) "1" else "0")

            value is Int -> ConfigEntity(name, finalKey, ValueType.INT.unchangeableId, value.toString())

            value is Long -> ConfigEntity(name, finalKey, ValueType.LONG.unchangeableId, value.toString())

            value is Float -> ConfigEntity(name, finalKey, ValueType.FLOAT.unchangeableId, value.toString())

            value is Double -> ConfigEntity(name, finalKey, ValueType.DOUBLE.unchangeableId, value.toString())

            // Any List is serialised as JSON regardless of element type. The read side must know
            // the element type to parse it back, as parseWithGson does.
            value is List<*> -> ConfigEntity(name, finalKey, ValueType.LIST.unchangeableId, gson.toJson(value))

            value is JsonObject -> {
                LogUtil.debug(TAG, "createEntity, JsonObject, $value")
                ConfigEntity(name, finalKey, ValueType.JSON_OBJECT.unchangeableId, gson.toJson(value))
            }

            value is RunningInfo -> {
                ConfigEntity(name, finalKey, ValueType.RUNNING_INFO.unchangeableId, gson.toJson(value))
            }

            value is AIFile -> ConfigEntity(name, finalKey, ValueType.AI_FILE.unchangeableId, gson.toJson(value))

            value is UpdateBroadcastInfo -> ConfigEntity(name, finalKey, ValueType.UPDATE_BROADCAST_INFO.unchangeableId, gson.toJson(value))

            else -> {
                LogUtil.warn(TAG, "createEntity, Unsupported type when converting to UnitEntity, key: $finalKey")
                ConfigEntity(name, finalKey, ValueType.UNKNOWN.unchangeableId, gson.toJson(value))
            }
        }
    }

    /**
     * @param entities all [ConfigEntity] belongs to the same unit
     * @return a [UnitConfig] generated from [entities].
     */
    fun entitiesToUnitConfig(entities: List<ConfigEntity>): UnitConfig? {
        // toSet removes rows that are equal under ConfigEntity's equals. It keeps list order, so
        // for repeated attribute ids the later row wins during assignment.
        val entitiesSet = entities.toSet()
        if (entitiesSet.isEmpty()) {
            return null
        }

        // The first row's name is the reference. A null or blank name aborts, and so does any row
        // with a different name, because rows from two units must not be merged into one
        // configuration.
        val name = entitiesSet.firstOrNull()?.name
        if (name.isNullOrBlank()) {
            LogUtil.warn(TAG, "entitiesToUnitConfig, name: empty, abort.")
            return null
        }
        entitiesSet.forEach { entity ->
            if (entity.name != name) {
                LogUtil.warn(TAG, "entitiesToUnitConfig, different name, abort")
                return null
            }
        }

        // The unit type row is required, since createUnitConfig needs it to pick the subclass.
        // Without it no configuration is built at all.
        val unitType = entitiesSet.firstOrNull { entity ->
            entity.attributeId == Attributes.UNIT_TYPE.unchangeableId
        }?.value
        if (unitType == null) {
            LogUtil.warn(TAG, "entitiesToUnitConfig, no type info, abort.")
            return null
        }
        // Returns null if building or assigning hits a NumberFormatException; otherwise it returns
        // the populated subclass instance.
        return createUnitConfig(unitType, name, entitiesSet)
    }
}
