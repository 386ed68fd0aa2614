/*
 * Collects the outcome of each handling step: entity results for install and launch, boolean flags
 * for uninstall, copy, register and destroy, and an error that starts as OError(0).
 */
package com.oplus.orange.core.config

import com.oplus.orange.core.base.OError
import com.oplus.orange.core.entity.OEntity

internal class HandleResult {
    var installResult: OEntity? = null
    var uninstallResult: Boolean = false
    var launchResult: OEntity? = null
    var copyResult: Boolean = false
    var registerResult: Boolean = false
    var destroyResult: Boolean = false

    var error: OError = OError(0)

    companion object {
        private const val TAG = "HandleResult"
    }
}
