/*
 * Specialises EngineUnit for LLM units. Memory checks use the engine's own native memory estimate,
 * a closed switch is ignored for NLP LLM units, and a failed preCheck writes a JSON error result
 * into the frame. processInner admits a frame only when the task state store lists no name other
 * than this unit's. It then brackets the parent call with a global LLM-running flag and with state
 * notifications 13 and 14 to the task's callback. Four fixed unit names always report active.
 */
package com.oplus.aiunit.urt.engine

import android.os.Bundle
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.UnitTool
import com.oplus.rensalia.base.utils.Utils
import com.oplus.aiunit.core.FramePackage
import com.oplus.aiunit.core.protocol.common.ErrorCode
import com.oplus.rensalia.open.framework.IAIEngine
import com.oplus.aiunit.schedule.TaskStateStore
import com.oplus.aiunit.schedule.data.OapTaskConfig
import com.oplus.aiunit.urt.base.ProcessResult
import com.oplus.aiunit.urt.base.UnitTaskHandler
import org.json.JSONObject
import org.koin.core.component.inject

class LLMEngineUnit(proxy: IAIEngine?, taskConfig: OapTaskConfig, callback: UnitTaskHandler?) :
    EngineUnit(proxy, taskConfig, callback) {

    /**
     * Runs only when memory checking is enabled and the proxy reports a nonzero need; otherwise
     * the parent decides. A need at or above free memory triggers one clear and a fresh reading.
     * For example, need 4 GB with 3 GB left clears memory, and if 5 GB is then left, the result is
     * true.
     */
    override fun isMemoryAvailable(stage: Int): Boolean {
        val memInfo = runningConfig.runningInfo?.memory
        if (memInfo?.enable == true) {
            val memNeed = proxy?.nativeMemoryNeed(runningConfig.unitId)
            if (memNeed != null && memNeed != 0L) {
                var left = Utils.getAvailableMem(context)
                val leftStr = Utils.formatMemGb(left)
                val memStr = Utils.formatMemGb(memNeed)
                LogUtil.info(
                    tag,
                    "isMemoryAvailable ${runningConfig.unitName} need vs left: $memStr vs $leftStr"
                )
                if (memNeed >= left) {
                    LogUtil.warn(tag, "isMemoryAvailable clear first!")
                    clearMemSync()
                    left = Utils.getAvailableMem(context)
                    LogUtil.warn(tag, "isMemoryAvailable clear end left = ${Utils.formatMemGb(left)}")
                }
                return memNeed <= left
            }
        }
        return super.isMemoryAvailable(stage)
    }

    override fun preCheck(framePackage: FramePackage, stage: Int): ErrorCode {
        var ret: ErrorCode = super.preCheck(framePackage, stage)
        // For NLP LLM units, the parent's kErrorSwitchClose is turned into kErrorNone.
        if (ret == ErrorCode.kErrorSwitchClose) {
            if (runningConfig.isNlpLLM()) {
                LogUtil.info(tag, "preCheck, ignore" + " kErrorSwitchClose: ${runningConfig.unitName}")
                ret = ErrorCode.kErrorNone
            }
        }

        // Any remaining failure is also placed in the frame as JSON holding the code, with the
        // same text under both msg and message.
        if (ret != ErrorCode.kErrorNone) {
            val result = JSONObject().apply {
                put("code", ret.value())
                put("msg", "preCheck fail")
                put("message", "preCheck fail")
            }
            framePackage.setJsonResultParam(result.toString())
        }
        return ret
    }

    private val stateManager: TaskStateStore by inject()
    override fun processInner(framePackage: FramePackage): ProcessResult {
        val unitName = runningConfig.unitName
        LogUtil.info(tag, "processInner: $unitName")

        // 检查是否已经有其他localLlm任务在运行的逻辑
        val otherSubLocalLlmList = stateManager.getTaskNames()
        // Drops every entry equal to this unit's name, so only a different task name causes the
        // kErrorRepeatedLlmTask rejection, which happens before the flag is set.
        val exceptThisOtherSubList =
            otherSubLocalLlmList.toMutableList().apply { removeAll { it == unitName } }

        LogUtil.info(
            tag, "processInner: sub LocalLlm check: otherSubLocalLlmList=$otherSubLocalLlmList "
        )
        if (exceptThisOtherSubList.isNotEmpty()) {
            LogUtil.warn(tag, "processInner: failed: sub proc: other proc llm task is already exist")
            return ProcessResult(
                errCode = ErrorCode.kErrorRepeatedLlmTask.value(),
                specific = 2
            )
        }
        // The running flag and the state notification are set just around the parent call and
        // reset in the same order afterwards.
        UnitTool.setLlmRunning(true)
        noteIfLlmDetector(true)
        val result = super.processInner(framePackage)
        UnitTool.setLlmRunning(false)
        noteIfLlmDetector(false)
        return result
    }

    /**
     * Sends state 13 when entering and 14 when leaving, with 0 and an empty Bundle; the call is
     * skipped when oapStateCallback is null.
     */
    private fun noteIfLlmDetector(inTask: Boolean) {
        val task = taskConfig
        LogUtil.info(tag, "noteIfLlmDetector: in SUB process: $inTask")
        task.oapStateCallback?.onTaskStateChanged(
            task, if (inTask) 13 else 14,
            "note Llm detector state change", 0, Bundle()
        )
    }

    private fun isCallSummary(): Boolean {
        return runningConfig.unitName == "offline_aigc_call_summarymtk" || runningConfig.unitName == "offline_aigc_call_summaryqcom" || runningConfig.unitName == "oap_nlp_llm_summarize_mtk" || runningConfig.unitName == "oap_nlp_llm_summarize_qcom"
    }

    /**
     * The four names from isCallSummary are treated as active regardless of the parent's state.
     */
    override fun isActive(): Boolean {
        return isCallSummary() || super.isActive()
    }
}
