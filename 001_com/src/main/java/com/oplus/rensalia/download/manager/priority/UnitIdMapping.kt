/*
 * Holds two fixed lookup tables from a unit id, written as a decimal string, to a name.
 * primaryUnitNames has 26 entries and allUnitNames has 28. They share 22 keys, allUnitNames adds
 * six others, and four primary keys are absent from allUnitNames, so neither table contains the
 * other. Both are public mutable HashMaps, so any caller can change their contents.
 */
package com.oplus.rensalia.download.manager.priority

object UnitIdMapping {
    /**
     * Keys are strings, so an Int id such as AIFile.unitId has to go through toString() before
     * lookup. An unknown key makes get return null.
     */
    val primaryUnitNames = hashMapOf(
            "185622529" to "cloud_aigc_sdinpainting",
            "185622528" to "cloud_aigc_segmentation",
            "219172885" to "image_intelligent_repeat_matting",
            "219172981" to "image_interactive_seg_qcom",
            "219172979" to "image_interactive_seg_mtk",
            "219172892" to "image_mask_contour",
            "219172980" to "image_passerby_recognition",
            "185618452" to "image_process",
            "219172898" to "image_inpainting_super_resolution",
            "185622532" to "cloud_image_deblur",
            "185622533" to "cloud_image_dereflection",
            "219172990" to "image_defect_recognition",
            "185622534" to "cloud_image_quality_enhancement",
            "185622538" to "cloud_image_ai_composition",
            "185622530" to "best_face",
            "188747782" to "ai_toolbox",
            "188748544" to "ai_omni",
            "187699202" to "language_identify",
            "187699205" to "cloud_entity_extraction",
            "219176970" to "image_layout_analysis",
            "185618448" to "image_predict",
            "185618450" to "offline_ocr",
            "219172876" to "multi_object_detection",
            "219173024" to "image_document_filter",
            "188747780" to "doc_rectification",
            "185618455" to "image_cloud"
    )

    /**
     * The keys 187699205, 185618448, 185618450 and 219172876 from primaryUnitNames are not in this
     * table. Entry order differs from the first table, but HashMap iteration follows neither.
     */
    val allUnitNames = hashMapOf(
            "185622529" to "cloud_aigc_sdinpainting",
            "185622528" to "cloud_aigc_segmentation",
            "219172885" to "image_intelligent_repeat_matting",
            "219172981" to "image_interactive_seg_qcom",
            "219172979" to "image_interactive_seg_mtk",
            "219172892" to "image_mask_contour",
            "219172980" to "image_passerby_recognition",
            "185618452" to "image_process",
            "219172898" to "image_inpainting_super_resolution",
            "185622532" to "cloud_image_deblur",
            "185622533" to "cloud_image_dereflection",
            "219172990" to "image_defect_recognition",
            "185622534" to "cloud_image_quality_enhancement",
            "185622538" to "cloud_image_ai_composition",
            "188748544" to "ai_omni",
            "188747782" to "ai_toolbox",
            "185622530" to "best_face",
            "187699202" to "language_identify",
            "187703303" to "google_call_summary_phone",
            "186654725" to "andes_audio_asr_exp",
            "187703298" to "google_call_summary",
            "186654723" to "google_audio_asr",
            "187703302" to "smart_voice_summary",
            "219176970" to "image_layout_analysis",
            "219173024" to "image_document_filter",
            "188747780" to "doc_rectification",
            "185618455" to "image_cloud",
            "186654724" to "realtime_asr"
    )
}
