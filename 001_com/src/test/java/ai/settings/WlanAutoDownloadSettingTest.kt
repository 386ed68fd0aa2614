/*
 * Flips the tile's checked state, then checks that it was stored and that one tracking record
 * carries "1" or "0" to match. Koin is stopped after each test so the next one can start it
 * afresh.
 */
package ai.settings

import com.oplus.rensalia.dcs.trackedRecords
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The system Settings app loads the Wi-Fi auto-download tile of the started program and toggles it. */
@RunWith(RobolectricTestRunner::class)
class WlanAutoDownloadSettingTest {

    @After
    fun stop() {
        stopKoin()
    }

    @Test
    fun togglingTheTileStoresTheSwitchAndTracksIt() {
        val records = trackedRecords("wlan_auto_download_switch")
        val tile = WlanAutoDownloadSetting(RuntimeEnvironment.getApplication())
        // Toggles from whatever state is stored, so the test holds either way.
        val toggled = !tile.isChecked()

        tile.onCheckedChanged(toggled)

        assertEquals(toggled, tile.isChecked())
        // Waits up to 20 seconds because the record may arrive later. single() requires exactly
        // one data entry.
        assertEquals(if (toggled) "1" else "0", records.poll(20, TimeUnit.SECONDS)!!.data.single()["switch"])
    }
}
