package com.oplus.rensalia.opush

import android.Manifest
import android.app.Service
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import com.heytap.msp.push.mode.DataMessage
import com.heytap.msp.push.service.DataMessageCallbackService
import com.oplus.aiunit.waitFor
import com.oplus.rensalia.dratelin.job.AIJobService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The push SDK hands a data message to the started program (App from the manifest) through the
 * service declared for its action; a check-update notice makes the config updater schedule its
 * update job (1007) within the five minutes it spreads updates over.
 */
@RunWith(RobolectricTestRunner::class)
class OPushDataMessageTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val jobs get() = context.getSystemService(JobScheduler::class.java)!!

    @After
    fun stop() = stopKoin()

    /** Delivers [content] as the push SDK does: to the service the manifest declares for its action. */
    private fun push(content: String) {
        val intent = Intent("com.heytap.msp.push.RECEIVE_MCS_MESSAGE").setPackage(context.packageName)
        val declared = context.packageManager.resolveService(intent, 0)!!.serviceInfo
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(declared.name) as Class<out Service>
        val service = Robolectric.buildService(type, intent).create().get() as DataMessageCallbackService
        service.processMessage(service, DataMessage(0, content))
    }

    @Test
    fun checkUpdateNoticeSchedulesTheConfigUpdateAndOtherMessagesDoNot() {
        // The manifest's install-time permission, which Android grants and Robolectric does not.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        push("{\"type\":2,\"msg\":\"{}\"}")
        push("{\"type\":1,\"msg\":\"{\\\"event\\\":\\\"other\\\"}\"}")
        push("not json")
        // The bus hands events on from its own thread: give it a second to schedule anything it would.
        waitFor(1) { false }
        assertNull(jobs.getPendingJob(1007))

        push("{\"type\":1,\"msg\":\"{\\\"event\\\":\\\"checkUpdateEvent\\\"}\"}")

        assertTrue(waitFor { jobs.getPendingJob(1007) != null })
        val job = jobs.getPendingJob(1007)!!
        assertEquals(AIJobService::class.java.name, job.service.className)
        assertTrue(job.minLatencyMillis in 0 until 5 * 60 * 1000L)
    }
}
