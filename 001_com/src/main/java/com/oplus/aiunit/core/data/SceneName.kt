package com.oplus.aiunit.core.data

/**
 * Scene names that stand for every scene.
 */
object SceneName {
    private const val ALL_SCENE = "all_scene"
    private const val AI_SETTINGS = "ai_settings"

    @JvmStatic
    fun isAllScene(name: String?): Boolean {
        return name == ALL_SCENE || name == AI_SETTINGS
    }
}
