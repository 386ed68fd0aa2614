/*
 * Looks up and uninstalls plugin install records and reports the host SDK version.
 */
package com.oplus.orange.plugin

interface ORuntime {

    fun getInfo(id: String, version: Int) : InstallInfo?

    fun getInfoList(id: String) : List<InstallInfo>

    fun uninstall(info: InstallInfo)

    fun getHostSdkVersion(): Int {
        return 112
    }
}
