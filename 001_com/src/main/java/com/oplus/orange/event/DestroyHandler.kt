/*
 * Destroys a resource instance through the launcher matching its configured type, setting error 60
 * when there is no instance or the destroy fails.
 */
package com.oplus.orange.event

import android.app.Application
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.orange.data.OError
import com.oplus.orange.config.HandleResult

internal class DestroyHandler(private val app: Application) : EventHandler() {

    override fun handle(event: Event, result: HandleResult) {
        LogUtil.debugSanitized(TAG, "handleDestroyEvent ${event.result}")
        val entity = event.result
        // A missing instance stops the chain without setting destroyResult.
        if (entity == null) {
            result.error = OError(60, "entity is null")
            return
        }
        val launcher = createLauncher(entity.config.type, app)
        result.destroyResult = launcher.destroy(entity)
        if (!result.destroyResult) {
            result.error = OError(60, "destroy failed")
        }
        // Unlike a missing instance, a failed destroy still passes the event to the next handler.
        super.handle(event, result)
    }
    companion object {
        private const val TAG: String = "DestroyHandler"
    }
}
