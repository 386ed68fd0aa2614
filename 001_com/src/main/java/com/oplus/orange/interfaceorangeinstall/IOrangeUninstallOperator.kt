/*
 * Declares uninstall operations: by UninstallConfig with or without dependencies, removal of
 * versions older than newVersion (force defaults to true), and batches of IUnitInstallConfig.
 */
package com.oplus.orange.interfaceorangeinstall

import com.oplus.rensalia.configuration.data.IUnitInstallConfig
import com.oplus.orange.config.UninstallConfig

interface IOrangeUninstallOperator {

    fun uninstall(
        config: UninstallConfig
    )

    fun uninstallWithoutDepends(
        config: UninstallConfig
    )

    fun uninstallOld(id: String, newVersion: Int, force: Boolean = true)

    fun batchUninstall(
        configList: List<IUnitInstallConfig>
    )
}
