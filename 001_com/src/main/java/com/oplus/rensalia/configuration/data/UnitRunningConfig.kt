package com.oplus.rensalia.configuration.data

import android.os.Parcelable
import com.oplus.rensalia.base.utils.Utils
import com.oplus.rensalia.third.account.data.AccountInfo
import kotlinx.parcelize.Parcelize

/**
 * Parcelize writes and reads every constructor property, so sourceRegion keeps the sender's value
 * and is not resolved again after unparceling. Both sides must share this field list.
 */
@Parcelize
data class UnitRunningConfig(
    val publishVersion: Long,
    val unitId: Int, // distribute track center
    val unitName: String, // mainly control logic
    val unitType: String, // base type, mainly control filter
    var unitVersion: Int = 0, // unit code version
    var detectName: String, // for detect map
    var priority: Int, // product priority
    val isLocalLLM: Boolean, // is local llm?
    val runningInfo: RunningInfo?, // runtime standard info
    val isPlugin: Boolean, // is plugin mode?
    val isCloud: Boolean, // is cloud mode?
    // is cloudApi?
    // some cloud mode will configure by themselves
    val isCloudApi: Boolean,
    // is local unit?
    // isCloud = true but isLocal
    // means this unit will implement local mode by themselves
    val isLocal: Boolean,
    val isSupport: Boolean,
    val isInternetNecessary: Boolean,
    var scenes: MutableList<String>? = null,
    var minProtocol: Int = 0, // min protocol version can be used
    var minApi: Int = 0, // min project version, default is 0
    var needSchedule: Boolean = false, // mainly for cloud unit, whether need schedule
    var hostName: String = "", // mainly for plugin mode, tag host name
    var subscribed: Boolean = false, // for unit cache
    val sellSkip: Boolean = false, // cache for local provider
    val disabled: Boolean = false, // unit disabled or not
    val children: List<Int> = emptyList(), // sub units for plug in mode
    var accountInfo: AccountInfo = AccountInfo(),
    val sourceRegion: String = Utils.resolveRegion()
) : Parcelable {

    // mutually exclusive situation simple logic encapsulation
    fun isLocalExactly() = isLocal && !isCloudApi

    /**
     * A cloud unit with isLocal set and isCloudApi false makes both this and isLocalExactly true.
     */
    fun isCloudExactly() = isCloud || isCloudApi

    /**
     * The match is exact and case-sensitive.
     */
    fun isSpeechAsr() = unitName == "speech_asr"

    fun isSpeechAsrPro() = unitName == "speech_asr_pro"

    fun isNlpLLM() = unitName == "oap_nlp_llm_summarize_mtk"
            || unitName == "oap_nlp_llm_summarize_qcom"

    /**
     * detectName is a var, so this can change after construction.
     */
    fun isYozoAIDoc() = detectName == "ai_doc_summary"
            || detectName == "ai_doc_translate"

    fun isCloudEraser() = unitName == "cloud_aigc_segmentation"
            || unitName == "cloud_aigc_sdinpainting"

    fun isArticleSummary() = detectName == "aigc_article_summary"

    /**
     * Only identity and support fields are printed. accountInfo, runningInfo, scenes and hostName
     * stay out of logs.
     */
    override fun toString(): String {
        return "UnitRunningConfig(publishVersion:$publishVersion, unitId:$unitId, unitType:$unitType, " +
                "unitName:$unitName, unitVersion:$unitVersion, detectName:$detectName, " +
                "sourceRegion:$sourceRegion, isSupport:$isSupport)"
    }
}
