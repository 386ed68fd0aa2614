package com.oplus.aiunit.update

/**
 * Callback pair reporting an integer progress value and an integer failure code.
 */
interface IConfigUpdateCallback{
    fun onProgress(progress: Int)
    fun onFail(code: Int)
}
