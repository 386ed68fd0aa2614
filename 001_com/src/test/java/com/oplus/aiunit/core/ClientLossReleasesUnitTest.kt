package com.oplus.aiunit.core

import android.content.Intent
import android.os.Process
import app.unit.schedule.IUnitManager
import com.oplus.aiunit.waitFor
import com.oplus.rensalia.base.utils.Utils
import com.oplus.rensalia.schedule.client.ClientManager
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * A client app that ran a unit on a worker goes away (Android unbinds it from RensaLiaService when
 * it unbinds or dies): the program forgets the client and its units, and the worker drops the
 * client's config from the unit and releases the unit.
 */
@RunWith(RobolectricTestRunner::class)
class ClientLossReleasesUnitTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun stop() = stopKoin()

    @Test
    fun unitOfAnUnboundClientIsReleasedOnTheWorker() {
        val support = WorkerTestSupport(app, "test_loss_detect")
        support.runOapUnit(990201, "test_loss_unit", "test-loss-config")
        val unitManager = GlobalContext.get().get<IUnitManager>()
        assertTrue(unitManager.isUnitRunning(990201))
        val client = GlobalContext.get().get<ClientManager>().clients[Utils.buildProcessKey(Process.myPid(), Process.myUid(), app.packageName)]!!

        // Android's unbind of the client, carrying the identity its SDK puts in the bind intent.
        support.controller.get().onUnbind(
            Intent().putExtra("package::package_name", app.packageName)
                .putExtra("package::client_pid", Process.myPid())
                .putExtra("package::client_uid", Process.myUid())
                .putExtra("package::sdk_version", 200)
        )

        assertTrue(waitFor { !unitManager.isUnitRunning(990201) })
        assertFalse(unitManager.isUnitInstalled(990201))
        // The program forgets the client and the units it held.
        assertFalse(client.isValid())
        assertTrue(client.unitIds.isEmpty())
    }
}
