package com.oplus.orange.config

import com.oplus.rensalia.orange.data.OError
import com.oplus.rensalia.orange.data.ResInstance

/**
 * config update result
 *
 */
class HandleResult {
    /**
     * error info
     */
    var error: OError = OError(0)

    /**
     * destroy result
     */
    var destroyResult = false

    /**
     * copy result
     */
    var copyResult = false

    /**
     * unInstall result
     */
    var uninstallResult = false

    /**
     * install result
     */
    var installResult: ResInstance? = null

    /**
     * register result
     */
    var registerResult = false

    /**
     * launch orange result
     */
    var launchResult: ResInstance? = null
}
