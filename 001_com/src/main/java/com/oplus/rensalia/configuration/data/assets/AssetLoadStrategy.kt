/*
 * Contract for one source of pre-installed units: load unit configs and resource configs,
 * delivered through callbacks, and copy one resource into the shared preinstalled directory.
 */
package com.oplus.rensalia.configuration.data.assets

import android.content.Context
import java.io.File

interface AssetLoadStrategy {
    val name: String

    suspend fun loadUnitConfigs(
        context: Context,
        onUnitLoaded: (AssetUnitConfig) -> Unit
    )

    suspend fun loadResConfigs(
        context: Context,
        onResConfigLoaded: (List<AssetsUnitStore.ResConfigWrapper>) -> Unit
    )

    suspend fun relocateUnitToUnifiedDir(
        context: Context,
        wrapper: AssetsUnitStore.ResConfigWrapper,
        unifiedPreinstalledDir: File
    )
}
