/*
 * Handles OPush data messages whose content is JSON. Content with a "type" field goes to
 * processUpdateConfigMsg, which, for type 1 with a msg whose event is checkUpdateEvent, dispatches
 * an OPUSH event through the Koin-provided EventScheduler. Any other content is parsed by Gson as
 * OPushContent. Parse failures are logged and never thrown out of processMessage.
 */
package com.oplus.rensalia.opush

import android.content.Context
import androidx.annotation.Keep
import com.google.gson.Gson
import com.heytap.msp.push.mode.DataMessage
import com.heytap.msp.push.service.DataMessageCallbackService
import com.oplus.aisubsystem.sdk.common.utils.toJson
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.opush.data.OPushContent
import com.oplus.rensalia.dratelin.EventScheduler
import com.oplus.rensalia.dratelin.data.EventId
import dratelin.event.IdentifiedEvent
import order.IOrderManager
import org.json.JSONException
import org.json.JSONObject
import org.koin.android.ext.android.get

/**
 * Receives OPush data messages: config update notices (JSON with a "type" field)
 * and information pushes parsed as [OPushContent].
 */
class OPushDataMessageCallbackService : DataMessageCallbackService() {
    companion object {
        private const val TAG: String = "OPushDataMessageCallbackService"
        private const val UPDATE_CONFIG_MSG_TYPE: Int = 1
        private const val CHECK_UPDATE_EVENT: String = "checkUpdateEvent"
    }


    /**
     * Message received.
     *
     * @param context the Context
     * @param message the DataMessage. A data transparent transmission message
     */
    override fun processMessage(context: Context?, message: DataMessage?) {
        super.processMessage(context, message)
        LogUtil.d(TAG, "processMessage: ${message?.messageType}, messageContent: ${message?.content}")
        if (message?.content != null) {
            val opushContent = message.content ?: ""
            try {
                // Trimming lets surrounding whitespace through; text that is not a JSON object
                // throws JSONException and ends in the catch below.
                val json = JSONObject(opushContent.trim())
                if (json.has("type")) {
                    processUpdateConfigMsg(json)
                } else {
                    // The untrimmed original text is passed on and parsed again by Gson.
                    processInformationConfigMsg(content = opushContent)
                }
            } catch (e: JSONException) {
                LogUtil.e(TAG, "processMessage content:$opushContent not a JSON String!", e)
            }
        }
    }

    private fun processUpdateConfigMsg(json: JSONObject) {
        try {
            // getInt and getString throw when a field is missing or of the wrong kind, and the
            // Throwable catch logs it; types other than 1 are dropped without logging.
            if (json.getInt("type") == UPDATE_CONFIG_MSG_TYPE) {
                LogUtil.i(TAG, "processUpdateConfigMsg: updateConfig msg:${json.getString("msg")}")
                // msg is itself a JSON string, so it is decoded a second time into
                // UpdateConfigMsg.
                val updateConfigMsg = Gson().fromJson(json.getString("msg"), UpdateConfigMsg::class.java)
                if (updateConfigMsg.event == CHECK_UPDATE_EVENT) {
                    // Resolved from Koin at call time through the Service's ComponentCallbacks
                    // extension.
                    val scheduler = get<EventScheduler>()
                    scheduler.dispatchEvent(IdentifiedEvent(EventId.OPUSH))
                } else {
                    LogUtil.warn(TAG, "processUpdateConfigMsg: unknown event:${updateConfigMsg.event}")
                }
            }
        } catch (tr: Throwable) {
            LogUtil.e(TAG, "processUpdateConfigMsg error:${tr.message}")
        }
    }

    private fun processInformationConfigMsg(content: String) {
        get<IOrderManager>()
        try {
            // Gson fills fields by reflection, so OPushContent's non-null Kotlin types are not
            // enforced for keys absent from the JSON.
            val opushContent: OPushContent? = Gson().fromJson(content, OPushContent::class.java)
            if (opushContent == null) {
                LogUtil.d(TAG, "processMessage, opushContent is null")
                return
            }
            val contentRecall = opushContent.content.toJson()
            if (contentRecall == null) {
                LogUtil.d(TAG, "processMessage, content is null")
                return
            }
        } catch (tr: Throwable) {
            LogUtil.e(TAG, "processMessage", tr)
        }
    }

    /**
     * Keep stops shrinking from renaming event, whose name Gson matches against the JSON key.
     */
    @Keep
    data class UpdateConfigMsg(var event: String = "")
}
