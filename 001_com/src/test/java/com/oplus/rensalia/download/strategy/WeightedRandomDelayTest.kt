package com.oplus.rensalia.download.strategy

import com.oplus.rensalia.base.store.RandomSettings
import com.oplus.rensalia.base.store.UnitUpdateConfig
import com.oplus.rensalia.configuration.data.HeavyUnitsUpdateConfig
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import com.oplus.rensalia.configuration.data.RandomSettings as HeavyRandomSettings

/**
 * The delay that the auto-download's night conditions (NighttimeConditionHandler for the update
 * config, HeavyNighttimeConditionHandler for heavy units) take from a config with weighted random
 * on: a preferred window of the whole day, by equal hours or 0 to 24, with no weight on it, leaves
 * nothing outside and still gives a delay.
 */
@RunWith(RobolectricTestRunner::class)
class WeightedRandomDelayTest {

    @After
    fun stop() = stopKoin()

    @Test
    fun aWindowOfTheWholeDayGivesADelay() {
        for ((start, end) in listOf(3f to 3f, 0f to 24f)) {
            val update = UnitUpdateConfig().apply { randomSettings = RandomSettings(true, start, end, 0f) }
            val heavy = HeavyUnitsUpdateConfig(randomSettings = HeavyRandomSettings(true, start, end, 0f))
            for ((delayed, ms) in listOf(update.computeDelayIfNeed(1), heavy.computeDelayIfNeed())) {
                assertTrue("$start to $end", delayed && ms > 0)
            }
        }
    }
}
