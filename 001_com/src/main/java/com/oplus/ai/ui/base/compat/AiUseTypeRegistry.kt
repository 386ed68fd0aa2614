/*
 * Static registry keyed by detect name, mapping each detect to a local service name and to its
 * allowed use_type values with a default. Every lookup is a linear scan that takes the first exact
 * name match, and unknown names yield null, -1 or an empty list. The five detects in presetConfigs
 * are the same five found in detectToLocalPairs, and the two full-detect names appear in neither
 * table.
 */
package com.oplus.ai.ui.base.compat

/**
 * 本地 LLM 配置注册表
 *
 * 数据来源：
 * - 内置的默认配置（[presetConfigs]）
 */
object AiUseTypeRegistry {

    // ========================================================================
    // 公共常量
    // ========================================================================

    /** 全局 detect 名称 */
    @JvmField
    val fullDetectNames: Array<String> = arrayOf(
        "ai_mllm_all",  // 多模态大语言模型
        "ai_lvm_all"    // 大型视觉模型
    )

    // ========================================================================
    // Detect → 本地服务名映射
    // ========================================================================

    /** Detect 名称到本地服务名称的映射 */
    @JvmField
    val detectToLocalPairs: Array<Pair<String, String>> = arrayOf(
        "ai_caption" to "ai_caption",                  // 图像描述
        "aigc_call_summary" to "local_call_summary_oap", // 通话摘要
        "ai_caption_card" to "ai_caption_card",        // 图像描述卡片
        "aigc_sdinpainting" to "local_call_inpaint_oap",   // 消除涂抹
        "fill_light" to "local_relight"               // AI补光
    )

    /**
     * 根据 detect 名称返回对应的本地服务名称。
     * 如果没有匹配的本地服务，返回 null。
     */
    @JvmStatic
    fun getLocalServiceName(detectName: String): String? {
        // Example: "aigc_call_summary" gives "local_call_summary_oap", "ai_caption" maps to
        // itself, and "ai_lvm_all" gives null.
        return detectToLocalPairs.firstOrNull { it.first == detectName }?.second
    }

    // ========================================================================
    // 预设配置表
    // ========================================================================

    /**
     * 领域内置的预设配置。
     *
     * 记录每个 detect 模块支持的 use_type 列表及默认值。
     */
    @JvmField
    val presetConfigs: List<LLMPreferenceConfig> = listOf(
        LLMPreferenceConfig("ai_caption", listOf(1, 2), 1),
        LLMPreferenceConfig("aigc_call_summary", listOf(0, 1, 2), 0),

        LLMPreferenceConfig("ai_caption_card", listOf(1, 2), 1),

        LLMPreferenceConfig("aigc_sdinpainting", listOf(0, 1, 2), 0),
        LLMPreferenceConfig("fill_light", listOf(0, 1, 2), 0),
    )

    // ========================================================================
    // 查询方法
    // ========================================================================

    /**
     * 获取指定 detect 的默认 use_type 值。
     * 查预设配置，未找到则返回 -1。
     */
    @JvmStatic
    fun getDefaultUseType(detectName: String): Int {
        // Example: "ai_caption" gives 1, "fill_light" gives 0, and any name absent from
        // presetConfigs gives -1; each preset default is one of its own supported values.
        return presetConfigs.firstOrNull { it.detectName == detectName }?.defaultUseType ?: -1
    }

    /**
     * 获取指定 detect 支持的 use_type 列表。
     * 查预设配置，未找到则返回空列表。
     */
    @JvmStatic
    fun getSupportedUseTypes(detectName: String): ArrayList<Int> {
        val config = presetConfigs.firstOrNull { it.detectName == detectName }
        // A new ArrayList is built on each call, so callers may change the result without touching
        // the preset.
        return if (config != null) ArrayList(config.supportedUseTypes) else ArrayList()
    }
}
