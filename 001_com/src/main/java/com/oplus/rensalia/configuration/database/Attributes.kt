/*
 * Defines the fixed set of UnitConfig properties that can be stored as database rows, giving each
 * one a numeric id and the property name it is matched by. Each id is a private constant from 1 to
 * 58, with no gaps and no repeats. fromPropertyName turns a property name into its id. A name that
 * is not listed gives null, so the caller can skip it.
 */
package com.oplus.rensalia.configuration.database

/**
 * A UnitConfig property and the stable id that its rows are stored under.
 */
enum class Attributes(val unchangeableId: Int, val propertyName: String) {
    /**
     * Each entry pairs its stored id with the exact property name string. Lookups match that
     * string, not the enum constant name. For example, HOSTNAME is found by "hostName", and
     * AUTO_DOWN_LOAD_PRIORITY is found by "autoDownloadPriority".
     */
    OAA(OAA_ID, "oaa"),
    OPT_OAA(OPT_OAA_ID, "optOaa"),
    IS_STATIC_OCR_ENABLE(IS_STATIC_OCR_ENABLE_ID, "isStaticOcrEnable"),
    HOSTNAME(HOSTNAME_ID, "hostName"),
    ENGINES(ENGINES_ID, "engines"),
    OPT_ENGINES(OPT_ENGINES_ID, "optEngines"),
    UNIT_NAME(UNIT_NAME_ID, "unitName"),
    UNIT_ID(UNIT_ID_ID, "unitId"),
    DETECT_NAME(DETECT_NAME_ID, "detectName"),
    UNIT_TYPE(UNIT_TYPE_ID, "unitType"),
    UNIT_VERSION(UNIT_VERSION_ID, "unitVersion"),
    PUBLISH_VERSION(PUBLISH_VERSION_ID, "publishVersion"),
    PRIORITY(PRIORITY_ID, "priority"),
    DISABLED(DISABLED_ID, "disabled"),
    DISABLE_TYPE(DISABLE_TYPE_ID, "disableType"),
    WHITE_APPS(WHITE_APPS_ID, "whiteApps"),
    BLACK_APPS(BLACK_APPS_ID, "blackApps"),
    SELL_SKIP(SELL_SKIP_ID, "sellSkip"),
    SELL_ENABLE(SELL_ENABLE_ID, "sellEnable"),
    PRE_OTA_ENABLE(PRE_OTA_ENABLE_ID, "preOtaEnable"),
    MIN_PROTOCOL(MIN_PROTOCOL_ID, "minProtocol"),
    MIN_API(MIN_API_ID, "minApi"),
    PROCESS(PROCESS_ID, "process"),
    RELATES(RELATES_ID, "relates"),
    SCENES(SCENES_ID, "scenes"),
    IS_LLM(IS_LLM_ID, "isLLM"),
    ATTACH_LLM(ATTACH_LLM_ID, "attachLLM"),
    IS_CLOUD_API(IS_CLOUD_API_ID, "isCloudApi"),
    PRELOAD(PRELOAD_ID, "preload"),
    NEED_LOGIN(NEED_LOGIN_ID, "needLogin"),
    NEED_APPLY(NEED_APPLY_ID, "needApply"),
    RUNNING_INFO(RUNNING_INFO_ID, "runningInfo"),
    TAGS(TAGS_ID, "tags"),
    CUSTOM(CUSTOM_ID, "custom"),
    NEED_SCHEDULE(NEED_SCHEDULE_ID, "needSchedule"),
    NEED_PROCESS(NEED_PROCESS_ID, "needProcess"),
    NOT_ALLOW_PREEMPT(NOT_ALLOW_PREEMPT_ID, "notAllowPreempt"),
    IS_WHOLE_PACK(IS_WHOLE_PACK_ID, "isWholePack"),
    CAN_BATCH_FORCE_OVERRIDE(CAN_BATCH_FORCE_OVERRIDE_ID, "canBatchForceOverride"),
    BATCH_FILE(BATCH_FILE_ID, "batchFile"),
    BATCH_CHECK_INFO(BATCH_CHECK_INFO_ID, "batchCheckInfo"),
    WHITE_MODELS(WHITE_MODELS_ID, "whiteModels"),
    WHITE_REGIONS(WHITE_REGIONS_ID, "whiteRegions"),
    MIN_COLOR_API(MIN_COLOR_API_ID, "minColorApi"),
    MIN_ANDROID_API(MIN_ANDROID_API_ID, "minAndroidApi"),
    MIN_RAM(MIN_RAM_ID, "minRam"),
    OTA_RANGE(OTA_RANGE_ID, "otaRange"),
    BLACK_OPERATORS(BLACK_OPERATORS_ID, "blackOperators"),
    AUTO_DOWNLOAD(AUTO_DOWNLOAD_ID, "autoDownload"),
    AUTO_UNINSTALL(AUTO_UNINSTALL_ID, "autoUninstall"),
    GLOBAL_PUBLISH_VERSION(GLOBAL_PUBLISH_VERSION_ID, "globalPublishVersion"),
    UPDATE_BROADCAST(UPDATE_BROADCAST_ID, "updateBroadcast"),
    EXEMPT_LLM_AUTO_DOWNLOAD(EXEMPT_LLM_AUTO_DOWNLOAD_ID, "exemptLLMAutoDownload"),
    SOURCE_REGION(SOURCE_REGION_ID, "sourceRegion"),
    AUTO_DOWN_LOAD_PRIORITY(AUTO_DOWN_LOAD_PRIORITY_ID, "autoDownloadPriority"),
    FORCE_TOP_PRIORITY(FORCE_TOP_PRIORITY_ID, "forceTopPriority"),
    ODM_TYPE_FILTER(ODM_TYPE_FILTER_ID, "odmTypeFilter"),
    FORCE_UPDATE_VERSION_LIST(FORCE_UPDATE_VERSION_LIST_ID, "forceUpdateVersionList");

    companion object {
        /**
         * Exposed as a static method so Java callers can use Attributes.fromPropertyName without
         * going through Companion.
         */
        @JvmStatic
        fun fromPropertyName(propertyName: String): Int? {
            // Scans the entries in declaration order with a case-sensitive match. "hostName" gives
            // 4, while "hostname" or an unknown name gives null. If two entries ever shared a
            // property name, the one declared first would win.
            return entries.firstOrNull { it.propertyName == propertyName }?.unchangeableId
        }
    }
}

/**
 * The ids are the attribute_id values kept in stored rows. If a number is changed or reused, rows
 * already on disk would resolve to a different property or to none. New properties should
 * therefore take the next unused number rather than renumber existing ones.
 */
private const val OAA_ID = 1

private const val OPT_OAA_ID = 2

private const val IS_STATIC_OCR_ENABLE_ID = 3

private const val HOSTNAME_ID = 4

private const val ENGINES_ID = 5

private const val OPT_ENGINES_ID = 6

private const val UNIT_NAME_ID = 7

private const val UNIT_ID_ID = 8

private const val DETECT_NAME_ID = 9

private const val UNIT_TYPE_ID = 10

private const val UNIT_VERSION_ID = 11

private const val PUBLISH_VERSION_ID = 12

private const val PRIORITY_ID = 13

private const val DISABLED_ID = 14

private const val DISABLE_TYPE_ID = 15

private const val WHITE_APPS_ID = 16

private const val BLACK_APPS_ID = 17

private const val SELL_SKIP_ID = 18

private const val SELL_ENABLE_ID = 19

private const val PRE_OTA_ENABLE_ID = 20

private const val MIN_PROTOCOL_ID = 21

private const val MIN_API_ID = 22

private const val PROCESS_ID = 23

private const val RELATES_ID = 24

private const val SCENES_ID = 25

private const val IS_LLM_ID = 26

private const val ATTACH_LLM_ID = 27

private const val IS_CLOUD_API_ID = 28

private const val PRELOAD_ID = 29

private const val NEED_LOGIN_ID = 30

private const val NEED_APPLY_ID = 31

private const val RUNNING_INFO_ID = 32

private const val TAGS_ID = 33

private const val CUSTOM_ID = 34

private const val NEED_SCHEDULE_ID = 35

private const val NEED_PROCESS_ID = 36

private const val NOT_ALLOW_PREEMPT_ID = 37

private const val IS_WHOLE_PACK_ID = 38

private const val CAN_BATCH_FORCE_OVERRIDE_ID = 39

private const val BATCH_FILE_ID = 40

private const val BATCH_CHECK_INFO_ID = 41

private const val WHITE_MODELS_ID = 42

private const val WHITE_REGIONS_ID = 43

private const val MIN_COLOR_API_ID = 44

private const val MIN_ANDROID_API_ID = 45

private const val MIN_RAM_ID = 46

private const val OTA_RANGE_ID = 47

private const val BLACK_OPERATORS_ID = 48

private const val AUTO_DOWNLOAD_ID = 49

private const val AUTO_UNINSTALL_ID = 50

private const val GLOBAL_PUBLISH_VERSION_ID = 51

private const val UPDATE_BROADCAST_ID = 52

private const val EXEMPT_LLM_AUTO_DOWNLOAD_ID = 53

private const val SOURCE_REGION_ID = 54

private const val AUTO_DOWN_LOAD_PRIORITY_ID = 55

private const val FORCE_TOP_PRIORITY_ID = 56

private const val ODM_TYPE_FILTER_ID = 57

private const val FORCE_UPDATE_VERSION_LIST_ID = 58
