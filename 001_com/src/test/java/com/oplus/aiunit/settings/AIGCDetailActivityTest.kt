/*
 * Drives the settings app's model detail page inside the started program under Robolectric. Each
 * page test first marks the device as set up and the privacy agreement as given. It then either
 * publishes and installs a model unit through WorkerTestSupport, or publishes one with a file
 * entry served by a local HTTP server, before openEraserDetail builds the page. The switch test
 * instead reads and writes per-detect switches through UIController only.
 */
package com.oplus.aiunit.settings

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import com.oplus.ai.settingsui.R
import com.oplus.aiunit.core.WorkerTestSupport
import com.oplus.aiunit.core.awaitStart
import com.oplus.aiunit.download.openNextStartedActivity
import com.oplus.aiunit.download.publishUnit
import com.oplus.aiunit.download.sha256
import com.oplus.aiunit.download.unitPackage
import com.oplus.aiunit.download.validatedWifiAndStorage
import com.oplus.aiunit.waitFor
import com.oplus.rensalia.base.compat.SwitchCompat
import com.oplus.rensalia.settings.common.UIController
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/**
 * The detail page of an on-device model in the started program: an installed model offers
 * deletion, and its use-type row opens the choice list, whose pick is stored for the model; a
 * published model not yet fetched offers its download.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AIGCDetailActivityTest {

    /**
     * Koin's global context is stopped after each test so that no state held in it carries into
     * the next test.
     */
    @After
    fun stop() = stopKoin()

    @Test
    fun installedModelOffersDeletionAndItsUseTypeChoice() {
        val context = RuntimeEnvironment.getApplication()
        // The same two settings are written by every page test here; the page reads them as a
        // set-up device with privacy agreed.
        Settings.Secure.putInt(context.contentResolver, "user_setup_complete", 1)
        SwitchCompat.getSettingsStore().putBoolean("ai::settings::user_privacy_agreed", true)
        // The eraser's on-device model, published and installed as an update and a download hand it over.
        awaitStart()
        val support = WorkerTestSupport(context, "aigc_sdinpainting")
        // Only the unit's config is merged here, with no file entry, so the page has nothing to
        // download for this model.
        support.publishUnit("{\"unitName\":\"aigc_sdinpainting_model\",\"unitId\":90062,\"detectName\":\"aigc_sdinpainting\"," +
            "\"unitType\":\"Model\",\"unitVersion\":1,\"isLLM\":true,\"scenes\":[\"local_call_inpaint_oap\"]}")
        // unitPackage(62) holds a hash.json that matches its model, so installUnit's check for
        // code 0 holds; the type is "Model", not "OAP".
        support.installUnit(90062, File(context.cacheDir, "eraser.zip").apply { writeBytes(unitPackage(62)) }, "Model")

        val activity = openEraserDetail()
        val page = activity.supportFragmentManager.findFragmentById(R.id.fragment_aigc_detail) as AIGCDetailFragment
        // Installed: the button offers deletion and the use type can be chosen.
        assertTrue(waitFor(10) { page.downloadButton?.text == context.getString(R.string.btn_delete) })
        // Called only once the button reads delete, so it captures the installed state.
        writeScreen(activity, "aigc_detail")

        val useType = page.useTypePref!!
        assertTrue(useType.isEnabled)
        useType.performClick()
        val popup = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(popup.isShowing)
        // The choice list has two rows; row 1 is the second of them.
        assertEquals(2, popup.listView.adapter.count)
        popup.listView.performItemClick(popup.listView, 1, 1)
        // Picking row 1 must be stored as use type 1 under the model's detect name, which the read
        // polls for.
        assertTrue(waitFor(5) { SwitchCompat.getOfflinePkgUseType("aigc_sdinpainting", 0) == 1 })
        assertEquals(context.getString(R.string.dialog_local_aigc_always_use), useType.summary)
    }

    @Test
    fun eachModelsSwitchIsKeptApartFromTheCaptionsOne() {
        awaitStart()
        // Blocks for the flow's first value, or gives null when no flow is returned.
        fun switchOf(detectName: String) = runBlocking { UIController.getLocalDetectSwitchFlow(detectName, 0, true)?.first() }
        UIController.setLocalDetectSwitch("ai_caption", true, false)
        assertTrue(waitFor(5) { switchOf("ai_caption") == 1 })
        // The fill-light model's page, which has no key of its own among the known ones, turns its switch off.
        UIController.setLocalDetectSwitch("fill_light", false, false)
        assertTrue(waitFor(5) { switchOf("fill_light") == 0 })
        // The caption's switch still reads 1 after fill_light was turned off, so the two keep
        // separate stored values.
        assertEquals(1, switchOf("ai_caption"))
    }

    /** The eraser's detail page, as the home page's row opens it. */
    private fun openEraserDetail(): AIGCDetailActivity {
        // The extras wrap the unit name and the title's resource id in one Bundle under the
        // intent-data key.
        val data = Bundle().apply {
            putString("package::unit_name", "aigc_sdinpainting")
            putInt("ai::key::aigc_title_id", R.string.settings_local_aigc_title)
        }
        val intent = Intent(RuntimeEnvironment.getApplication(), AIGCDetailActivity::class.java)
            .putExtra("ai::key::activity_intent_data", data)
        return Robolectric.buildActivity(AIGCDetailActivity::class.java, intent).setup().get()
    }

    @Test
    fun publishedModelNotDownloadedShowsItsButtonWhichStartsTheDownload() {
        val context = RuntimeEnvironment.getApplication()
        // Validated Wi-Fi is needed because an offline download request is refused.
        validatedWifiAndStorage(context)
        Settings.Secure.putInt(context.contentResolver, "user_setup_complete", 1)
        SwitchCompat.getSettingsStore().putBoolean("ai::settings::user_privacy_agreed", true)
        val bytes = unitPackage(63)
        // use shuts the server down when the block ends, even if an assertion fails.
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody(Buffer().write(bytes)))
            // The file entry's hash matches the served bytes, and its size drives the page's size
            // text.
            publishUnit(context, 90063, "aigc_sdinpainting", server.url("/eraser.zip").toString(), bytes.size, sha256(bytes),
                extra = ",\"isLLM\":true,\"scenes\":[\"local_call_inpaint_oap\"]")
            val activity = openEraserDetail()
            val page = activity.supportFragmentManager.findFragmentById(R.id.fragment_aigc_detail) as AIGCDetailFragment
            // Non-empty size text shows that the page has loaded the published entry.
            assertTrue(waitFor(10) { page.sizeText?.text?.isNotEmpty() == true })
            val button = page.downloadButton!!
            assertEquals(context.getString(R.string.btn_download), button.text)
            // A positive width shows that the button was laid out, which the native graphics mode
            // allows.
            assertTrue(button.width > 0)
            writeScreen(activity, "aigc_detail_download")

            // The download module asks for confirmation, then fetches the model.
            button.performClick()
            openNextStartedActivity(context)
            // The confirm screen has opened, yet no request has reached the server.
            assertEquals(0, server.requestCount)
            (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // A single response is queued, so exactly one request means that one fetch started
            // after confirmation.
            assertTrue("fetched", waitFor(20) { server.requestCount == 1 })
        }
    }
}
