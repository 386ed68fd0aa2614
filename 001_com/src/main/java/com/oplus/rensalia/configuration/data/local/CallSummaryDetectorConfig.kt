/*
 * Keeps the call summary detector enabled only when the caller's extras request the phone
 * transcription summary type. Clones itself through the shared detector build step.
 */
package com.oplus.rensalia.configuration.data.local

import android.os.Bundle
import androidx.annotation.Keep
import com.oplus.rensalia.base.utils.LogUtil

@Keep
class CallSummaryDetectorConfig : DetectorConfig() {

    companion object {
        private const val TAG = "CallSummaryDetectorConfig"
        private const val PARAM_KEY_SUMMARY_TYPE = "ai::key::call_summary::summary_type"

        /**
         * 电话转写总结，传入 0 或不传，表示打开 callSummary 子能力。
         */
        private const val PARAM_VALUE_SUMMARY_TYPE_PHONE = 0x0
    }

    override fun forceDisableByExtras(extras: Bundle?): Boolean {
        if (extras == null) {
            return false
        }
        // A missing key reads as 0, so extras without it keep the ability on. For example,
        // summaryType 1 gives disable = true, and a null Bundle never disables.
        val summaryType = extras.getInt(PARAM_KEY_SUMMARY_TYPE, 0)
        val disable = (summaryType != PARAM_VALUE_SUMMARY_TYPE_PHONE)
        LogUtil.i(TAG, "forceDisableByExtras, disable is $disable, summaryType is $summaryType")
        return disable
    }

    override fun clone(): CallSummaryDetectorConfig {
        val config = CallSummaryDetectorConfig()
        this.buildLocalDetector(config)
        return config
    }

}
