package com.oplus.aiunit.configuration.router

import com.oplus.aiunit.configuration.IUnitConfigManager
import com.oplus.aiunit.configuration.data.QueryFilter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

/**
 * The program's start (App from the manifest) routes a client's request by detect name to the unit
 * that the bundled unit_config_list.json declares, through the config manager as the service asks it.
 */
@RunWith(RobolectricTestRunner::class)
class UnitRouterTest {

    @After
    fun stop() = stopKoin()

    @Test
    fun clientRequestIsRoutedToItsUnitByDetectName() {
        val configManager = GlobalContext.get().get<IUnitConfigManager>()
        val filter = QueryFilter(appName = "com.example.client", sdkVersion = 100, api = 100)

        val routed = configManager.getSupportOrAvailable("image_deblur", filter, true)!!.first
        assertEquals("cloud_image_deblur", routed.unitName)
        assertEquals(185622532, routed.unitId)

        assertNull(configManager.getSupportOrAvailable("no_such_detect", filter, true))
    }
}
