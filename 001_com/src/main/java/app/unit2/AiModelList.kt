/*
 * Holds a shared, mutable list of two model name strings.
 */
package app.unit2

class AiModelList {
    companion object {
        val modelNames = arrayListOf(
            "ai_mllm_all", "ai_lvm_all"
        )
    }
}
