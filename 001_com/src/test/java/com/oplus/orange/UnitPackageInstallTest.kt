package com.oplus.orange

import app.unit.schedule.IUnitManager
import com.oplus.aiunit.configuration.IUnitConfigManager
import com.oplus.aiunit.core.WorkerTestSupport
import com.oplus.aiunit.core.awaitStart
import com.oplus.aiunit.download.unitPackage
import com.oplus.rensalia.configuration.data.UnitType
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Unit packages installed from a file through the unit runtime (its installer, Orange underneath) as
 * the download task hands them over, on an IO thread.
 */
@RunWith(RobolectricTestRunner::class)
class UnitPackageInstallTest {

    private val context get() = RuntimeEnvironment.getApplication()
    private lateinit var unitManager: IUnitManager
    private val support get() = WorkerTestSupport(context, "test_install")

    @Before
    fun start() {
        awaitStart()
        unitManager = GlobalContext.get().get()
    }

    @After
    fun stop() = stopKoin()

    private fun install(id: Int, version: Int, file: File): Int = runBlocking(Dispatchers.IO) {
        unitManager.installUnit(id.toString(), version, file, UnitType.ENGINE.value)
    }

    /** A unit zip holding model.bin and a hash.json that names its SHA-256, or that of [hashOf] when given. */
    private fun unitZip(name: String, hashOf: ByteArray? = null) =
        File(context.cacheDir, name).apply { writeBytes(unitPackage(1, hashOf)) }

    @Test
    fun zipWithMatchingHashInstallsAndBroadcastsWrongHashIsRefusedAndOldVersionsGo() {
        // The unit's config, as a config update writes it, names the broadcast its install sends.
        support.publishUnit(
            """{"unitName":"test_install_unit","unitId":990001,"detectName":"test_install","unitType":"Engine",""" +
                """"unitVersion":5,"updateBroadcast":{"action":"com.example.UNIT_UPDATED","permission":"com.example.UNIT"}}"""
        )
        val good = unitZip("good.zip")
        assertEquals(0, install(990001, 3, good))
        assertTrue(unitManager.isInstalled(990001))
        assertTrue(File(context.filesDir, "Engine/990001/3/model.bin").isFile)
        val sent = shadowOf(context).broadcastIntents.single { it.action == "com.example.UNIT_UPDATED" }
        assertEquals(990001, sent.getIntExtra("oap_id", 0))
        assertEquals(3, sent.getIntExtra("oap_version", 0))

        // Version 5 launched: the versions below it are uninstalled.
        assertEquals(0, install(990001, 5, unitZip("newer.zip")))
        assertTrue(File(context.filesDir, "Engine/990001/3/model.bin").isFile)
        GlobalContext.get().get<IUnitConfigManager>().uninstallOldVersionOnLaunched(990001, 5)
        assertFalse(File(context.filesDir, "Engine/990001/3").exists())
        assertTrue(File(context.filesDir, "Engine/990001/5/model.bin").isFile)

        val bad = unitZip("bad.zip", "other weights".toByteArray())
        assertNotEquals(0, install(990002, 1, bad))
        assertFalse(unitManager.isInstalled(990002))
    }
}
