package ai.settings

import com.oplus.rensalia.dcs.trackedRecords
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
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

        tile.onCheckedChanged(false)
        assertFalse(tile.isChecked())
        assertEquals("0", records.poll(20, TimeUnit.SECONDS)!!.data.single()["switch"])

        tile.onCheckedChanged(true)
        assertTrue(tile.isChecked())
        assertEquals("1", records.poll(20, TimeUnit.SECONDS)!!.data.single()["switch"])
    }
}
