/*
 * Process-wide decode options held in one object; the model path stays null until setModelPath is
 * first called.
 */
package com.oplus.scanengine.common.settings

/**
 * 解码相关设置
 */
object DecodeSettings {
    var tryHarderDecode: Boolean = false
    var tryFarthestDecode: Boolean = false
    private var modelPath: String? = null

    fun getModelPath(): String? = modelPath

    fun setModelPath(path: String) {
        modelPath = path
    }
}
