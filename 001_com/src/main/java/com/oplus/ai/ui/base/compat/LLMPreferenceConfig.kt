package com.oplus.ai.ui.base.compat

/**
 * 单个 LLM 配置的完整描述
 *
 * @param detectName detect 名称（如 "aigc_call_summary"）
 * @param supportedUseTypes 该 detect 允许的 use_type 值列表
 * @param defaultUseType 默认使用的 use_type 值
 */
data class LLMPreferenceConfig(
    val detectName: String,
    val supportedUseTypes: List<Int>,
    val defaultUseType: Int
)
