/*
 * Holds the string constants for analytics events: group names, event ids and, for each event
 * kind, the column keys of its key-value map. Every value is a compile-time const in a nested
 * object, so callers refer to them directly, as in DcsConstants.Column.UnitProc.COUNT. Several
 * column objects reuse the same key strings, such as "dt", "code" and "unit_ver", so one key names
 * the same field across events. The thermal and power columns use "version" where the others use
 * "ver".
 */
package com.oplus.rensalia.dcs

object DcsConstants {

    /**
     * Plain text placeholder; as a non-null String it can go into a Map<String, String>, where
     * null cannot.
     */
    const val UNKNOWN = "unknown"

    /**
     * DcsUtil.track(logTag, eventId, map) takes a group string in its logTag parameter, and
     * track(BaseData) passes data.group there.
     */
    object EventGroup {
        const val GROUP_UNIT_PERFORMANCE = "unit_performance"
        const val GROUP_UPD = "upd"
        const val GROUP_OCR_SERVICE = "ocr_service"
    }

    /**
     * Most ids are snake_case, but the four engine ids use camelCase after an "event_" prefix.
     * AUTO_UPDATE_RENSALIA_STATE is sent as "auto_update_switch_rensalia", so copy values exactly
     * rather than rebuilding them from constant names.
     */
    object EventId {
        const val UNIT_PROC = "unit_proc"
        const val UNIT_PROC_HIGH = "unit_proc_high"
        const val UNIT_PROC_LOW = "unit_proc_low"
        const val UNIT_MEMORY = "unit_memory"
        const val UNIT_POWER = "unit_power"
        const val UNIT_THERMAL = "unit_thermal"
        const val FW_INIT = "fw_init"
        const val UNIT_LOAD = "unit_load"
        const val UPD_FILE = "upd_file"
        const val EVENT_GENERATE_OCR_ENGINE = "event_generateOcrEngine"
        const val EVENT_GENERATE_DET_ENGINE = "event_generateDetEngine"
        const val EVENT_GENERATE_CLASSIFY_ENGINE = "event_generateClassifyEngine"
        const val EVENT_GENERATE_PADDLE_ENGINE = "event_generatePaddleEngine"
        const val AUTO_UPDATE_RENSALIA_STATE = "auto_update_switch_rensalia"
    }

    /**
     * Within each object the values are distinct, so a map filled from one object never has one
     * field overwrite another.
     */
    object Column {

        /**
         * UnitProcHigh and UnitProcLow hold identical names and values; change both together to
         * keep the two events' columns the same.
         */
        object UnitProcHigh {
            const val UNIT_VER = "unit_ver"
            const val CORE_VERSION = "core_ver"
            const val PROC_RUNNING_TIME = "dur_proc"
            const val EVENT_TIME = "dt"
            const val UNIT_ID = "unit_id"
            const val CODE = "code"
            const val VERSION = "ver"
            const val CALL_PACKAGE_NAME = "call_pkg"
            const val SDK_VERSION = "sdk_ver"
        }

        object UnitProcLow {
            const val UNIT_VER = "unit_ver"
            const val CORE_VERSION = "core_ver"
            const val PROC_RUNNING_TIME = "dur_proc"
            const val EVENT_TIME = "dt"
            const val UNIT_ID = "unit_id"
            const val CODE = "code"
            const val VERSION = "ver"
            const val CALL_PACKAGE_NAME = "call_pkg"
            const val SDK_VERSION = "sdk_ver"
        }

        /**
         * Here the unit version constant is named UNIT_VERSION, but its key is still "unit_ver",
         * and running time uses "dur" rather than "dur_proc".
         */
        object UnitProc {
            const val UNIT_VERSION = "unit_ver"
            const val UNIT_TYPE = "unit_type"
            const val COUNT = "cnt"
            const val CORE_VERSION = "core_ver"
            const val RUNNING_TIME = "dur"
            const val EVENT_TIME = "dt"
            const val CODE = "code"
            const val VERSION = "ver"
            const val CALL_PACKAGE_NAME = "call_pkg"
            /**
             * The keys are "rout_type" and "init_type", not the constant names, so match received
             * data by value.
             */
            const val RUNNING_TYPE = "rout_type"
            const val RUNNING_MODE = "init_type"
            const val SDK_VERSION = "sdk_ver"
        }

        /**
         * These are the UnitProcHigh keys, except that running time uses "dur" and there is an
         * added "unit_type".
         */
        object UnitLoad {
            const val UNIT_VERSION = "unit_ver"
            const val CORE_VERSION = "core_ver"
            const val RUNNING_TIME = "dur"
            const val UNIT_TYPE = "unit_type"
            const val UNIT_ID = "unit_id"
            const val EVENT_TIME = "dt"
            const val CODE = "code"
            const val VERSION = "ver"
            const val CALL_PACKAGE_NAME = "call_pkg"
            const val SDK_VERSION = "sdk_ver"
        }

        /**
         * The framework init columns carry no unit fields.
         */
        object FWInit {
            const val CORE_VERSION = "core_ver"
            const val RUNNING_TIME = "dur"
            const val EVENT_TIME = "dt"
            const val CODE = "code"
            const val CALL_PACKAGE_NAME = "call_pkg"
            const val VERSION = "ver"
            const val SDK_VERSION = "sdk_ver"
        }

        /**
         * The memory, thermal and power columns use "date" instead of the "dt" key used by the
         * other events.
         */
        object UnitMemory {
            const val DATE = "date"                           // 日期
            const val APP = "app_pkg"                         // 应用包名
            const val SESSION = "session_id"                  // 会话标识
            const val UNIT_ID = "unit_id"                     // 算法标识
            const val UNIT_VER = "unit_ver"                   // 算法版本
            const val UNIT_TYPE = "unit_type"                 // 单元类型
            const val AI_UNIT = "ai_unit"                     // AI UNIT版本
            const val START_TS = "start_ts"                   // 开始时间
            const val END_TS = "end_ts"                       // 结束时间
            const val MAX_MEM = "max_mem"                     // 最大内存
            const val AVG_MEM = "avg_mem"                     // 平均内存
            const val CALL_CNT = "call_cnt"                   // 调用次数
        }

        /**
         * There is an average key and a maximum key for each of four locations, eight temperature
         * keys in all.
         */
        object UnitThermal {
            const val DATE = "date"                           // 日期
            const val SESSION = "session_id"                  // 会话标识
            const val UNIT_ID = "unit_id"                     // 算法标识
            const val UNIT_VER = "unit_ver"                   // 算法版本
            const val UNIT_TYPE = "unit_type"                 // 单元类型
            const val AI_UNIT = "ai_unit"                     // AI UNIT版本
            const val START_TS = "start_ts"                   // 开始时间
            const val END_TS = "end_ts"                       // 结束时间
            const val POWER_MODE = "power_mode"               // 功率模式
            const val SCREEN_MODE = "screen_mode"             // 亮屏模式
            const val AVG_TEMP_FRONT = "avg_temp_front"       // 前摄均温
            const val MAX_TEMP_FRONT = "max_temp_front"       // 前摄峰温
            const val AVG_TEMP_BACK = "avg_temp_back"         // 后摄均温
            const val MAX_TEMP_BACK = "max_temp_back"         // 后摄峰温
            const val AVG_TEMP_FRAME = "avg_temp_frame"       // 中框均温
            const val MAX_TEMP_FRAME = "max_temp_frame"       // 中框峰温
            const val AVG_TEMP_BAT = "avg_temp_bat"           // 电池均温
            const val MAX_TEMP_BAT = "max_temp_bat"           // 电池峰温
            const val VERSION = "version"                     // 版本号
        }

        /**
         * APP_PKG has the same key "app_pkg" as UnitMemory.APP, under a different constant name.
         */
        object UnitPower {
            const val DATE = "date"                           // 日期
            const val APP_PKG = "app_pkg"                     // 应用包名
            const val SESSION = "session_id"                  // 会话标识
            const val RM_EG = "rm_eg"                         // 残差能耗
            const val AI_UNIT = "ai_unit"                     // AI UNIT版本
            const val CPU_ENERGY = "cpu_energy"               // CPU能耗
            const val SCREEN_MODE = "screen_mode"             // 亮屏模式
            const val POWER_MODE = "power_mode"               // 功率模式
            const val START_TS = "start_ts"                   // 开始时间
            const val END_TS = "end_ts"                       // 结束时间
            const val UNIT_ID = "unit_id"                     // 算法标识
            const val UNIT_VER = "unit_ver"                   // 算法版本
            const val UNIT_TYPE = "unit_type"                 // 单元类型
            const val TOTAL_DU = "total_du"                   // 累计时长
            const val CALL_CNT = "call_cnt"                   // 调用次数
            const val VERSION = "version"                     // 版本号
        }

        /**
         * This is the only column set with an error text key; BREAKUP is sent as "break".
         */
        object UpdFile {
            const val CODE = "code"
            const val RUNNING_TIME = "dur"
            const val EVENT_TIME = "dt"
            const val CONFIG_CODE = "config_code"
            const val CORE_VERSION = "core_ver"
            const val VERSION = "ver"
            const val BREAKUP = "break"
            const val ERROR_MESSAGE = "err_msg"

        }

        /**
         * Uses the same "call_pkg" key as the unit events.
         */
        object OcrServiceCall {
            const val CALL_PACKAGE_NAME = "call_pkg"
        }

        /**
         * The single key is "state"; its constant name is lower case, unlike the rest.
         */
        object AutoUpdateRensaLiaState{
            const val state = "state"
        }
    }
}
