/*
 * Chooses and reflectively creates the startup handler for a process by its name. The update
 * process gets its own class, while the main process and any other or null name get the main
 * class. The OCR module class is loaded the same way.
 */
package com.oplus.rensalia.base

import com.oplus.rensalia.base.utils.ReflectUtil

object AppInitFactory {
    private const val MAIN_PROCESS_APP_INIT_CLASS = "com.oplus.rensalia.MainAppInitialization"
    private const val UPDATE_PROCESS_APP_INIT_CLASS = "com.oplus.rensalia.update.UpdateAppInitialization"
    private const val OCR_SERVICE_INIT_CLASS = "com.coloros.ocrservice.OcrModule"
    private const val MAIN_PROCESS_NAME = "com.oplus.rensalia"
    private const val UPDATE_PROCESS_NAME = "com.oplus.rensalia:update"

    fun getAppInitialization(processName: String?): AppInitialization {
        return when (processName) {
            MAIN_PROCESS_NAME -> ReflectUtil.getObject(MAIN_PROCESS_APP_INIT_CLASS) as AppInitialization
            UPDATE_PROCESS_NAME -> ReflectUtil.getObject(UPDATE_PROCESS_APP_INIT_CLASS) as AppInitialization
            else -> ReflectUtil.getObject(MAIN_PROCESS_APP_INIT_CLASS) as AppInitialization
        }
    }

    fun getOcrServiceModule(): AppInitialization? {
        // A null from getObject passes through this nullable cast as "no module" instead of
        // throwing.
        return ReflectUtil.getObject(OCR_SERVICE_INIT_CLASS) as AppInitialization?
    }
}
