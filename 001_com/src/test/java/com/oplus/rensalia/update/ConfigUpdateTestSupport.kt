package com.oplus.rensalia.update

import com.oplus.aiunit.configuration.IUnitConfigManager
import com.oplus.aiunit.configuration.data.QueryFilter
import org.koin.core.context.GlobalContext

/** The cloud deblur unit's config at [version], as the config server publishes it. */
fun unitConfig(version: Int) =
    """{"unitName":"cloud_image_deblur","unitId":185622532,"unitType":"Cloud","detectName":"image_deblur","unitVersion":$version,"publishVersion":$version}"""

/** The version of the deblur unit's config that the started program routes a client to. */
fun inForce() = GlobalContext.get().get<IUnitConfigManager>()
    .getSupportOrAvailable("image_deblur", QueryFilter(appName = "com.example.client", sdkVersion = 100, api = 100), true)!!
    .first.unitVersion
