/*
 * Clears suspension state for oaps that go offline. At construction it passes a callback to the
 * TaskStateStore's forEachTask. For each oap reported offline, the callback removes it from
 * SuspendController.suspendingOaps while holding the controller's write lock. Online reports are
 * ignored.
 */
package com.oplus.rensalia.schedule.runtime.awareness

import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.aiunit.schedule.TaskStateStore
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import schedule.suspend.SuspendController

/**
 * Listens to task state changes and removes each oap that goes offline from
 * SuspendController.suspendingOaps.
 */
class OapArbitrationManager : KoinComponent {
    companion object {
        val aigcOapNames = setOf(
            "device_aigc_sdinpainting_qcom", "device_aigc_sdinpainting_qcom_pro",
            "device_aigc_sdinpainting_mtk", "offline_aigc_call_summaryqcom",
            "offline_aigc_call_summarymtk", "oap_nlp_llm_summarize_mtk",
            "oap_nlp_llm_summarize_qcom", "oap_nlp_llm_summarize_threeparty_mtk",
            "oap_nlp_llm_summarize_threeparty_qcom", "oap_nlp_llm_summarize_7b_mtk",
            "oap_nlp_llm_summarize_7b_qcom"
        )
        val captionOapNames = setOf(
            "ai_caption", "ai_caption_card"
        )
    }

    val scheduler: TaskStateStore by inject()
    /**
     * Runs once per instance, so creating an instance is what hands the callback to the
     * TaskStateStore.
     */
    init {
        LogUtil.info("OapArbitrationManager", "init")
        scheduler.forEachTask { oapItem, isOnline ->
            if (!isOnline) {
                // An oap going offline ends its suspension.
                val writeLock = SuspendController.writeLock
                // The lock is taken before the try and released in finally, so the write lock is
                // freed even if removal or logging throws.
                writeLock.lock()
                try {
                    val suspendingOapSet = SuspendController.suspendingOaps
                    // The removal happens inside the log message, which shows true when the oap
                    // was present; dropping this log call would also drop the removal.
                    LogUtil.info(
                        "SuspendController",
                        "onOapSuspendFinished: ${suspendingOapSet.remove(oapItem)} oap=$oapItem suspendingOapSet=$suspendingOapSet"
                    )
                } finally {
                    writeLock.unlock()
                }
            }
        }
    }
}
