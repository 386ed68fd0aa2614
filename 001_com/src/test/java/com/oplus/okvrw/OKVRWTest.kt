package com.oplus.okvrw

import android.content.Context
import app.prefs.SharedPrefsEngine
import com.oplus.okvrw.base.dataStoreSettings
import com.oplus.okvrw.base.spSettings
import com.oplus.okvrw.datastore.DataStoreEngine
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // not the program's start
class OKVRWTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun valueWrittenThroughGetRwIsReadBackAfterReopen() {
        OKVRW.init(context)
        val store = OKVRW.getRW("common")
        store.putString("region", "CN")
        store.checkKey(3, "count")

        val reopened = SharedPrefsEngine(context).getOrCreate("common", spSettings)!!
        assertEquals("CN", reopened.getString("region", ""))
        assertEquals(3, reopened.getInt("count", 0))
        assertEquals("default", reopened.getString("missing", "default"))
    }

    @Test
    fun dataStoreEngineMigratesSharedPreferencesAndKeepsWrites() {
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("old", "kept").commit()
        val store = DataStoreEngine(context).getOrCreate("settings", dataStoreSettings)!!

        assertEquals("kept", store.getString("old", ""))
        store.putLong("time", 42L)
        assertEquals(42L, store.getLong("time", 0L))
        assertEquals(7L, store.getLong("missing", 7L))
    }
}
