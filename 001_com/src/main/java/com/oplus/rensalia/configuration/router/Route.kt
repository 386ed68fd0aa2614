/*
 * Holds one routing entry for a unit (name, id, type, version, disabled flag, priority and related
 * fields), moves it between processes as a Parcel, and turns it into a UnitConfig through
 * toUnitConfig. toUnitConfig picks a config subclass from the unit name and type and copies the
 * basic fields. It then layers on per-name settings: LLM flags, minimum protocol and API levels,
 * engine and scene lists from getEngines, and a RunningInfo built from the lazily read erase
 * settings. writeToParcel and the Parcel constructor must keep the same field order. The disabled
 * and detectName getters reshape the stored values, so clone, copy, parceling and toString all see
 * the reshaped values rather than the raw fields.
 */
package com.oplus.rensalia.configuration.router

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import com.oplus.rensalia.base.AppStatusOwner
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.configuration.data.Game
import com.oplus.rensalia.configuration.data.Internet
import com.oplus.aiunit.configuration.data.OverloadApp
import com.oplus.rensalia.configuration.data.RunningInfo
import com.oplus.rensalia.configuration.data.UnitType
import com.oplus.aiunit.configuration.data.base.UnitConfig
import com.oplus.rensalia.configuration.data.local.CallSummaryDetectorConfig
import com.oplus.rensalia.configuration.data.local.CloudEraserConfig
import com.oplus.rensalia.configuration.data.local.DetectorConfig
import com.oplus.rensalia.configuration.data.local.OcrDetectorConfig
import com.oplus.rensalia.configuration.data.local.SpeechAsrConfig

import com.oplus.okvrw.OKVRW

/**
 * 全局路由相关的配置
 * 主要是对服务下发的实体类的解析
 */
@Keep
@Suppress("unused")
@Deprecated("使用UnitConfig,但是该类用于全球化之前的版本兼容")
class Route() : Parcelable {

    /**
     * Named CREATOR because Parcelable looks up a static field of that name, and a companion with
     * this name is visible to Java as one; it also holds the shared constants and the erase
     * settings.
     */
    companion object CREATOR : Parcelable.Creator<Route> {
        private const val TAG = "Route"
        /**
         * Together with ASR_UNIT_NAME, these are the only unit names for which isSkipNetwork
         * returns true.
         */
        private const val CALL_NLP_SUMMARY = "cloud_aigc_call_summary"
        private const val ASR_UNIT_NAME = "cloud_audio_asr"
        /**
         * Default priority of a new Route; copy keeps the current priority whenever the incoming
         * one is not above 0.
         */
        private const val MIN_PRIORITY = 1

        //Erase
        const val DEFAULT_TARGET_MEM : Float = 2.6f;
        const val AIGC_INPAINTING_QCOM_DETECTOR = 219172883
        const val AIGC_INPAINTING_MTK_DETECTOR = 219172884
        /**
         * getEngines puts this id in relates for both sdinpainting units, linking them to the
         * segmentation detector.
         */
        const val AIGC_SEGMENTATION_DETECTOR = 219172889

        //Summary
        const val CALL_SUMMARY_QCOM_DETECTOR = 221257736
        const val CALL_SUMMARY_MTK_DETECTOR = 221257735

        /**
         * getEngines assigns these id lists to DetectorConfig.engines, choosing the qcom or mtk
         * list from the unit name's suffix; the paired lists share several ids.
         */
        val CALL_SUMMARY_QCOM_ENGINES = arrayListOf(
            238026763,
            238026764,
            238026765,
            238026753,
            238026768
        )

        val CALL_SUMMARY_MTK_ENGINES = arrayListOf(
            238026762,
            238026764,
            238026765,
            238026753,
            238026767
        )

        val AIGC_INPAINTING_QCOM_ENGINES = arrayListOf(
            235929666,
            235929651,
            235929649,
            235929652,
            235929654,
            235929663,
            235929669,
            235929680,
            235929681,
            235929665,
            235929670
        )

        val AIGC_INPAINTING_MTK_ENGINES = arrayListOf(
            235929666,
            235929658,
            235929661,
            235929660,
            235929659,
            235929663,
            235929669,
            235929680,
            235929681,
            235929665,
            235929655
        )

        /**
         * Engines for device_aigc_segmentation, which gets no relates entry of its own.
         */
        val AIGC_SEGMENTATION_ENGINES = arrayListOf(
            235929656,
            235929683,
            235929682
        )

        /**
         * Read once per process, on first access, which comes from toUnitConfig for a local erase
         * unit; later changes to the "common" store are not seen for the life of the process. When
         * keys are absent the defaults are 47.0 for temperature, quick clear on, and
         * DEFAULT_TARGET_MEM (2.6) for target memory.
         */
        val eraseInfo by lazy {
            val store = OKVRW.getRW("common")
            val temperature = store.getFloat("erase_temperature", 47.0f)
            val quickClear = store.getBoolean("erase_quick_clear", true)
            val targetMem = store.getFloat("erase_target_memory", DEFAULT_TARGET_MEM)
            val eraseRunningInfo = EraseRunningInfo(
                temperature = temperature,
                quickClear = quickClear,
                targetMem = targetMem
            )
            LogUtil.i(TAG, "eraseInfo = $eraseRunningInfo")
            eraseRunningInfo
        }

        override fun createFromParcel(parcel: Parcel): Route {
            return Route(parcel)
        }

        /**
         * Returns an array of the requested length in which every slot is null.
         */
        override fun newArray(size: Int): Array<Route?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * 配置英文名称，用于索引
     */
    var unitName: String = ""

    /**
     * rensalia 配置 Id
     */
    var unitId: Int = 0

    /**
     * 配置类型 1 -> DETECTOR / 2 -> CLOUD，其他 -> PLUGIN
     */
    var unitType: Int = 1

    /**
     * 路由版本
     */
    var routeVersion: Long = 0

    /**
     * 配置关闭选项 true 配置关闭 , false 配置打开
     */
    var disabled: Boolean = false
        get() = if (AppStatusOwner.routeOptionDisabled) false else field

    /**
     * 记录当前拉取版本
     */
    var globalVersionSnap: Long = 0

    /**
     * 检测名称，为空时使用unitName
     */
    var detectName: String = unitName
        get() = if (field.isEmpty()) unitName else field


    /**
     * Route 优先级
     */
    var priority: Int = MIN_PRIORITY

    /**
     * 禁用类型
     */
    var disableType: Int = 0

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so reordering or adding a
     * field means changing both methods; a null string becomes empty.
     */
    constructor(parcel: Parcel) : this() {
        unitName = parcel.readString().orEmpty()
        unitId = parcel.readInt()
        unitType = parcel.readInt()
        routeVersion = parcel.readLong()
        // The sender wrote its disabled getter, so a sender with routeOptionDisabled set always
        // sends false, whatever it had stored.
        disabled = parcel.readBoolean()
        globalVersionSnap = parcel.readLong()
        // An empty detectName is replaced here and the name itself is stored, rather than leaving
        // the field empty for the getter. Example: unitName "ocr_layout" with an empty string on
        // the wire stores "ocr_layout".
        detectName = parcel.readString().orEmpty().ifEmpty { unitName }
        priority = parcel.readInt()
        disableType = parcel.readInt()
    }

    /**
     * 按 unitName 填充 DetectorConfig 的场景与引擎
     */
    private fun getEngines(config: DetectorConfig) {
        // Only the listed names change the config; any other name leaves its scenes, engines,
        // optEngines and relates as they were. Only some names also set optEngines, such as
        // ocr_recognition, which gets three engines and three optional ones.
        when (unitName) {
            "offline_aigc_call_summaryqcom" -> {
                config.scenes = arrayListOf("aigc_call_summary")
                config.engines = CALL_SUMMARY_QCOM_ENGINES
            }

            "offline_aigc_call_summarymtk" -> {
                config.scenes = arrayListOf("aigc_call_summary")
                config.engines = CALL_SUMMARY_MTK_ENGINES
            }

            "device_aigc_sdinpainting_qcom" -> {
                config.scenes = arrayListOf("aigc_erase")
                config.engines = AIGC_INPAINTING_QCOM_ENGINES
                config.relates = arrayListOf(AIGC_SEGMENTATION_DETECTOR)
            }

            "device_aigc_sdinpainting_mtk" -> {
                config.scenes = arrayListOf("aigc_erase")
                config.engines = AIGC_INPAINTING_MTK_ENGINES
                config.relates = arrayListOf(AIGC_SEGMENTATION_DETECTOR)
            }

            "device_aigc_segmentation" -> {
                config.scenes = arrayListOf("aigc_erase")
                config.engines = AIGC_SEGMENTATION_ENGINES
            }

            "picture_super_resolution" -> {
                config.engines = arrayListOf(235929620)
            }

            "persistent_authentication" -> {
                config.engines = arrayListOf(239075330)
            }

            "ocr_text_pre_classify" -> {
                config.engines = arrayListOf(235929634)
            }

            "ocr_text_orientation" -> {
                config.engines = arrayListOf(235929626, 235929627)
            }

            "ocr_text_classify_super" -> {
                config.engines = arrayListOf(235929636)
            }

            "ocr_recognition" -> {
                config.engines = arrayListOf(235929627, 235929628, 235929629)
                config.optEngines = arrayListOf(235929630, 235929631, 235929632)
            }

            "ocr_layout" -> {
                config.engines = arrayListOf(235929643)
            }

            "ocr_game_time" -> {
                config.engines = arrayListOf(235929642)
            }

            "ocr_detection" -> {
                config.engines = arrayListOf(235929637)
                config.optEngines = arrayListOf(235929626, 235929638)
            }

            "ocr_ar" -> {
                config.engines = arrayListOf(235929637, 235929627, 235929628, 235929629)
                config.optEngines = arrayListOf(
                    235929630,
                    235929631,
                    235929632,
                    235929626,
                    235929638
                )
            }

            "nlp_address_extract" -> {
                config.engines = arrayListOf(238026755)
            }

            "ner_text_intent" -> {
                config.engines = arrayListOf(238026759)
                config.optEngines = arrayListOf(238026760)
            }

            "ner_auto_fill" -> {
                config.engines = arrayListOf(238026756)
                config.optEngines = arrayListOf(238026757, 238026758)
            }

            "multi_object_detection" -> {
                config.engines = arrayListOf(235929639)
            }

            "image_matting" -> {
                config.engines = arrayListOf(235929645)
            }

            "image_mask_contour" -> {
                config.engines = arrayListOf(235929662)
            }

            "image_layout_analysis" -> {
                config.engines = arrayListOf(235929647)
            }

            "image_intelligent_repeat_matting" -> {
                config.engines = arrayListOf(235929667)
            }

            "image_inpainting_super_resolution" -> {
                config.engines = arrayListOf(235929663)
            }

            "image_implicit_water_mask" -> {
                config.engines = arrayListOf(235929675)
            }

            "game_hot_zone" -> {
                config.engines = arrayListOf(235929646)
            }

            "framework_opencc" -> {
                config.engines = arrayListOf(234881025)
            }

            "framework_deviceinfo" -> {
                config.engines = arrayListOf(234881027)
            }

            "framework_aiboost" -> {
                config.engines = arrayListOf(234881029)
            }
        }
    }

    /**
     * In toUnitConfig these names get isLLM, level 130 and, on domestic builds, needApply and
     * needLogin. The two sdinpainting names also pass isLocalErase, so their level is then raised
     * to 131.
     */
    private fun isLLMExactly(unitName: String): Boolean {
        return when (unitName) {
            "offline_aigc_call_summarymtk",
            "cloud_aigc_call_summary",
            "offline_aigc_call_summaryqcom",
            "cloud_aigc_article_summary",
            "device_aigc_sdinpainting_qcom",
            "device_aigc_sdinpainting_mtk",
            "cloud_aigc_sdinpainting" -> true

            else -> false
        }
    }

    /**
     * In toUnitConfig these units get level 131 and a RunningInfo filled from eraseInfo.
     */
    private fun isLocalErase(unitName: String): Boolean {
        return when (unitName) {
            "device_aigc_segmentation",
            "device_aigc_sdinpainting_qcom",
            "device_aigc_sdinpainting_mtk" -> true

            else -> false
        }
    }

    /**
     * In toUnitConfig these local call summary units get level 132 and a RunningInfo with game and
     * overload-app entries enabled.
     */
    private fun isLocalSummaryExactly(unitName: String): Boolean {
        return when (unitName) {
            "offline_aigc_call_summaryqcom",
            "offline_aigc_call_summarymtk" -> true

            else -> false
        }
    }

    /**
     * Builds a new Route field by field. Values pass through the getters, so an empty detectName
     * is stored as the current unitName, and disabled is stored as false while routeOptionDisabled
     * is set.
     */
    fun clone(): Route {
        return Route().also { route ->
            route.unitName = unitName
            route.unitId = unitId
            route.unitType = unitType
            route.routeVersion = routeVersion
            route.disabled = disabled
            route.globalVersionSnap = globalVersionSnap
            route.detectName = detectName
            route.priority = priority
            route.disableType = disableType
        }
    }

    /**
     * Overwrites this Route in place and returns it for chaining. Unlike clone, it keeps the
     * current detectName when the source's is empty, and the current priority when the source's is
     * 0 or below; for example, with a source priority of 0 and a current priority of 3, the
     * priority stays 3.
     */
    fun copy(route: Route): Route {
        unitName = route.unitName
        unitId = route.unitId
        unitType = route.unitType
        routeVersion = route.routeVersion
        disabled = route.disabled
        globalVersionSnap = route.globalVersionSnap
        if (route.detectName.isNotEmpty()) {
            detectName = route.detectName
        }
        if (route.priority > 0) {
            priority = route.priority
        }
        disableType = route.disableType
        return this
    }

    /**
     * Returns 0 because writeToParcel writes no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Returns null for unitType 2. Otherwise the steps run in a fixed order and later ones
     * override earlier ones: type fields, then LLM settings, then engines, then erase, summary or
     * speech_asr levels. Example: device_aigc_sdinpainting_mtk with unitType 1 gets minProtocol
     * 130 from the LLM step, then 131 from the erase step.
     */
    fun toUnitConfig(): UnitConfig? {
        // 云侧配置已废弃，不再转换
        return if (unitType == 2) {
            LogUtil.warn(TAG, "toUnitConfig $unitName skip because cloud deprecated")
            null
        } else {
            // The first matching branch wins. The three name checks run before the unitType test,
            // so a type-1 unit whose name matches one of them gets that subclass rather than a
            // plain DetectorConfig, and the cloud eraser check is reached only for types other
            // than 1.
            val config = when {
                UnitConfig.isOcr(unitName) -> OcrDetectorConfig()
                UnitConfig.isLocalCallSummary(unitName) -> CallSummaryDetectorConfig()
                UnitConfig.isSpeechAsr(unitName) -> SpeechAsrConfig()
                unitType == 1 -> DetectorConfig()
                UnitConfig.isCloudEraser(unitName) -> CloudEraserConfig()
                else -> UnitConfig()
            }
            config.unitName = unitName
            config.unitId = unitId
            config.disabled = disabled
            // Stays null unless a later branch builds one; config.runningInfo is assigned only in
            // that case.
            var runningInfo: RunningInfo? = null

            // Maps the raw type onto UnitType: 1 is DETECTOR, and any value other than 1 and 2 is
            // PLUGIN.
            when (unitType) {
                1 -> {
                    config.unitType = UnitType.DETECTOR.value
                }

                2 -> {
                    config.unitType = UnitType.CLOUD.value
                    config.isCloudApi = true
                    config.disabled = true
                    runningInfo = RunningInfo()
                    runningInfo.internet = Internet().apply {
                        necessary = !isSkipNetwork()
                    }
                    config.minProtocol = 130
                    config.minApi = 130
                }

                else -> {
                    config.unitType = UnitType.PLUGIN.value
                }
            }

            if (isLLMExactly(unitName)) {
                config.isLLM = true

                config.minProtocol = 130
                config.minApi = 130

                // needApply and needLogin are only ever set to true here and never cleared, so
                // outside domestic builds they keep the config's defaults.
                if (AppStatusOwner.isDomestic()) {
                    config.needApply = true
                    config.needLogin = true
                }
            }

            // This is a type check, so engines are filled for any config created as a
            // DetectorConfig or as one of its subtypes.
            if (config is DetectorConfig) {
                getEngines(config)
            }
            if (isLocalErase(unitName)) {
                config.minProtocol = 131
                config.minApi = 131
                (runningInfo ?: RunningInfo()).also {
                    CREATOR.eraseInfo.buildRunningInfo(it, unitName)
                    runningInfo = it
                }
            } else if (isLocalSummaryExactly(unitName)) {
                config.minProtocol = 132
                config.minApi = 132
                (runningInfo ?: RunningInfo()).also {
                    it.game = Game().apply {
                        enable = true
                    }
                    it.overloadApp = OverloadApp().apply {
                        enable = true
                        blackApps = arrayListOf("com.oplus.camera")
                    }
                    runningInfo = it
                }
            } else if (unitName == "speech_asr") {
                config.minProtocol = 132
                config.minApi = 132
            }
            runningInfo?.let { config.runningInfo = it }
            // publishVersion is always reset to 0, whatever the config's default was.
            config.publishVersion = 0
            // Goes through the detectName getter, so an empty stored name yields unitName.
            config.detectName = detectName
            config.priority = priority
            config.disableType = disableType
            // attachLLM is set for these two names even though neither passes isLLMExactly.
            if (unitName == "device_aigc_segmentation" || unitName == "speech_asr") {
                config.attachLLM = true
            }
            config
        }
    }

    /**
     * True only for the cloud ASR and cloud call summary names; toUnitConfig negates it into
     * Internet.necessary, so these units mark network as not necessary.
     */
    private fun isSkipNetwork(): Boolean {
        return ASR_UNIT_NAME == unitName || CALL_NLP_SUMMARY == unitName
    }

    /**
     * The order must match the Parcel constructor; disabled and detectName are written through
     * their getters.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(unitName)
        parcel.writeInt(unitId)
        parcel.writeInt(unitType)
        parcel.writeLong(routeVersion)
        parcel.writeBoolean(disabled)
        parcel.writeLong(globalVersionSnap)
        parcel.writeString(detectName)
        parcel.writeInt(priority)
        parcel.writeInt(disableType)
    }

    /**
     * Built from the getters, so the logged disabled and detectName values can differ from the
     * stored fields.
     */
    override fun toString(): String {
        return "Route(unitName=$unitName, unitId=$unitId, unitType=$unitType, detectName=$detectName, priority=$priority, routeVersion=$routeVersion, disabled=$disabled, disableType=$disableType, globalVersionSnap=$globalVersionSnap)"
    }
}
