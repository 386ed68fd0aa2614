/*
 * Stand-in for the AI-subsystem client SDK's base client com.oplus.aisubsystem.core.client.AiClient,
 * which no registry serves. The SDK reaches an OAP API of the AI subsystem over IPC; that subsystem
 * is not here, so process() answers kErrorNotInit and leaves the output slot empty. It compiles with
 * 001_com because it answers with the project's own ErrorCode.
 */
package com.oplus.aisubsystem.core.client

import android.content.Context
import com.oplus.aiunit.core.protocol.common.ErrorCode

open class AiClient(protected val context: Context, protected val apiName: String) {

    interface Action<T> {
        fun run(): T
        fun failure(code: ErrorCode, msg: String): T
    }

    class InputSlot {
        var jsonSource: String? = null
            private set

        fun setJsonSource(json: String) {
            jsonSource = json
        }
    }

    class OutputSlot {
        var jsonResult: String? = null
    }

    protected fun <T> runAction(action: Action<T>): T? = try {
        action.run()
    } catch (e: Exception) {
        action.failure(ErrorCode.UNKNOWN, e.toString())
    }

    protected fun createInputSlot() = InputSlot()

    protected fun createOutputSlot() = OutputSlot()

    protected fun process(input: InputSlot, output: OutputSlot): Int = ErrorCode.kErrorNotInit.value()
}
