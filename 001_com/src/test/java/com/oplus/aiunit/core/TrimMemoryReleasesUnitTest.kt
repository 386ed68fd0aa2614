package com.oplus.aiunit.core

import com.oplus.aiunit.waitFor
import android.content.ComponentCallbacks2
import app.unit.schedule.IUnitManager
import java.io.File
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Android asks the program to trim its memory while a plugin unit a client used sits loaded on the
 * worker: the unit is released.
 */
@RunWith(RobolectricTestRunner::class)
class TrimMemoryReleasesUnitTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun stop() = stopKoin()

    @Test
    fun trimMemoryReleasesALoadedPluginUnit() {
        val support = WorkerTestSupport(app, "test_trim_detect")
        awaitStart()
        support.publishUnit("""{"unitName":"test_trim_unit","unitId":990301,"detectName":"test_trim_detect","unitType":"Plugin","unitVersion":1}""")
        // A plugin package is an APK; the host's own resource package stands for it.
        support.installUnit(990301, File("target/res/resources.ap_").copyTo(File(app.cacheDir, "test_trim_unit.apk"), true), "Plugin")
        support.bindWorker("test_trim_unit")
        support.bindClient()
        support.process("test-trim-config")
        val unitManager = GlobalContext.get().get<IUnitManager>()
        assertTrue(unitManager.isUnitRunning(990301))

        // The memory publisher registers for Android's memory callbacks on the event thread.
        assertTrue(waitFor {
            app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND)
            !unitManager.isUnitRunning(990301)
        })
    }
}
