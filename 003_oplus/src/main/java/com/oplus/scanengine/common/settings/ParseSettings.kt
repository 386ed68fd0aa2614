/*
 * Process-wide parse options; type changes only through setAppType, while the other flags are
 * freely writable.
 */
package com.oplus.scanengine.common.settings

object ParseSettings {
    var type: AppType = AppType.NoneApp
        private set
    var  textDirectBrowser:Boolean = false
    var securityDetection:Boolean = false
    var showAbleOnDeskTop = false

    fun setAppType(newType: AppType) {
        type = newType
    }
}
