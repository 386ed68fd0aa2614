/*
 * Holds task scheduling settings read from JSON with Gson under snake_case keys; every field is
 * nullable, so a key missing from the JSON leaves that field null rather than failing the parse.
 */
package com.oplus.aiunit.configuration.data.configs

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * 任务调度配置
 */
@Keep
data class TaskScheduleConfig(
    @SerializedName("need_schedule_unit_type_list")
    val needScheduleUnitTypeList: List<String>?,
    @SerializedName("need_multiprocess_unit_type_list")
    val needMultiprocessUnitTypeList: List<String>?,
    @SerializedName("total_memory_limit")
    val totalMemoryLimit: Double?,
    @SerializedName("normal_worker_memory_limit")
    val normalWorkerMemoryLimit: Double?,
    @SerializedName("llm_worker_memory_limit")
    val llmWorkerMemoryLimit: Double?,
    @SerializedName("schedule_strategy_switch")
    val scheduleStrategySwitch: Boolean?
) {
    companion object {
        /**
         * A compile-time constant, so other code can read it from the class without an instance.
         */
        const val TASK_SCHEDULE_PROCESS_NAME = "schedule_process_config"
    }
}
