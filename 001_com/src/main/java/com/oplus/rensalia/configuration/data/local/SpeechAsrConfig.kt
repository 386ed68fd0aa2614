/*
 * Speech recognition unit configuration that clones through the base build and forces disabling
 * from an ASR type in the request extras.
 */
package com.oplus.rensalia.configuration.data.local

import android.os.Bundle
import androidx.annotation.Keep
import com.oplus.aiunit.configuration.data.base.UnitConfig

@Keep
class SpeechAsrConfig : UnitConfig() {

    companion object {
        private const val PARAM_KEY_ASR_TYPE = "ai::key::asr::asr_type"
    }

    override fun forceDisableByExtras(extras: Bundle?): Boolean {
        // A null bundle yields null here, so the comparison is false; only a value of 1 forces
        // disabling.
        val hotWords = extras?.getInt(PARAM_KEY_ASR_TYPE, 0)
        return hotWords == 1
    }

    override fun clone(): SpeechAsrConfig {
        val config = SpeechAsrConfig()
        this.build(config)
        return config
    }
}
