/*
 * Declares a lookup of the InstallInfo list kept for one resource id.
 */
package com.oplus.orange.interfaceorangeinstall

import com.oplus.orange.plugin.InstallInfo

internal interface IOrangeInstallQuery {
    fun getInfoList(id: String): ArrayList<InstallInfo>
}
