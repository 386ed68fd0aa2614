/*
 * Keeps one settings-top reminder entry in RemindProvider and two boolean flags in the
 * "UISettings" OKVRW store. setRemindForRensaLia builds a RemindEntry with fixed identifiers and
 * inserts it on an AIScope coroutine. deleteRemind removes the row that has the same message id
 * and package name, then sets the delete flag. isAlreadyDeleted and isAlreadyRemind read the flags
 * and report false when the store throws. Failures are either swallowed or logged, so none of
 * these methods throws to its caller.
 */
package com.oplus.rensalia.settings.remind

import remind.RemindEntry
import remind.RemindProvider
import android.content.Context
import com.oplus.ai.ui.base.util.AIScope
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.ui.R
import com.oplus.okvrw.OKVRW
import kotlinx.coroutines.launch

object RemindUtil {
    /**
     * Keys of the two flags in the "UISettings" store; both read as false until written.
     */
    private const val KEY_REMIND_ALREADY_DELETE = "setting_top_already_delete"
    private const val KEY_REMIND_ALREADY_REMIND = "setting_top_already_remind"
    private const val MESSAGE_ID = "message_id"
    private const val PACKAGE_NAME = "package_name"
    private const val SETTING_TOP_MESSAGE_ID = "setting_rensalia"
    private const val SETTING_TOP_PACKAGE_NAME = "com.oplus.rensalia"
    private const val SETTING_TOP_INTENT_ACTION = "com.oplus.rensalia.LARGE_MODEL_GUIDE"
    private const val SETTING_TOP_INTENT_CATEGORY = "com.oplus.rensalia"
    private const val SETTING_TOP_ICON_URI = "rensalia_setting_top_icon"

    @JvmStatic
    fun isAlreadyDeleted(): Boolean {
        // Starts at false so that a store read that throws is reported as "not deleted" rather
        // than failing the caller.
        var alreadyDelete = false
        try {
            alreadyDelete = OKVRW.getRW("UISettings").getBoolean(KEY_REMIND_ALREADY_DELETE, false)
        } catch (e: Throwable) {
            // intentionally do nothing
        }
        LogUtil.debug("RemindUtil", "alreadyDelete:${alreadyDelete}")
        return alreadyDelete
    }

    @JvmStatic
    fun isAlreadyRemind(): Boolean {
        var alreadyRemind = false
        try {
            alreadyRemind = OKVRW.getRW("UISettings").getBoolean(KEY_REMIND_ALREADY_REMIND, false)
        } catch (e: Throwable) {
            // intentionally do nothing
        }
        LogUtil.debug("RemindUtil", "alreadyRemind:${alreadyRemind}")
        return alreadyRemind
    }

    /**
     * 删除首页提醒消息
     */
    @JvmStatic
    fun deleteRemind(context: Context) {
        try {
            // The flag is read only for this log line; the delete below runs whether or not it is
            // already set.
            LogUtil.debug("RemindUtil", "deleteRemind start, alreadyDelete:${isAlreadyDeleted()}")
            // Uses the same message id and package name that setRemindForRensaLia writes, so only
            // that entry is removed.
            context.contentResolver.delete(
                RemindProvider.CONTENT_URI,
                "$MESSAGE_ID = ? AND $PACKAGE_NAME = ?",
                arrayOf(SETTING_TOP_MESSAGE_ID, SETTING_TOP_PACKAGE_NAME)
            )

            // Reached only when the delete call returns without throwing. The inner try keeps a
            // store write failure from being logged as a delete failure.
            try {
                OKVRW.getRW("UISettings").putBoolean(KEY_REMIND_ALREADY_DELETE, true)
            } catch (e: Throwable) {
                // intentionally do nothing
            }
        } catch (e: Throwable) {
            LogUtil.error("RemindUtil", "deleteRemind: delete message failed. ${e.message}")
        }
    }

    @JvmStatic
    fun setAlreadyRemind() {
        try {
            // Writes only when the flag is not yet set. Nothing in this object clears it again.
            if (!isAlreadyRemind()) {
                LogUtil.debug("RemindUtil", "setAlreadyRemind status:${true}")
                OKVRW.getRW("UISettings").putBoolean(KEY_REMIND_ALREADY_REMIND, true)
            }
        } catch (e: Throwable) {
            // intentionally do nothing
        }
    }

    /**
     * 向RemindProvider写入设置类提醒消息
     */
    @JvmStatic
    fun setRemindForRensaLia(context: Context) {
        // Runs asynchronously, so the method returns before the insert happens. An exception
        // inside the block is logged here and never reaches the caller.
        AIScope.launch {
            try {
                LogUtil.debug("RemindUtil", "setRemindForRensaLia start")
                val recommendTitle = context.resources.getResourceName(R.string.recommend_title)
                val recommendSubtitle = context.resources.getResourceName(R.string.recommend_subtitle)
                val cv = RemindEntry()
                cv.messageId = SETTING_TOP_MESSAGE_ID
                cv.title = recommendTitle
                cv.subTitle = recommendSubtitle
                cv.intentType = 1550
                cv.packageName = SETTING_TOP_PACKAGE_NAME
                cv.intentAction = SETTING_TOP_INTENT_ACTION
                cv.intentCategory = SETTING_TOP_INTENT_CATEGORY
                cv.iconUri = SETTING_TOP_ICON_URI
                cv.remindMode = 1
                cv.enabled = true
                cv.remindPriority = 30
                cv.validTime = 34
                cv.appVersionCode = 34
                RemindProvider.insertRemind(context, cv)
            } catch (e: Throwable) {
                LogUtil.error("RemindUtil", "setRemindForRensaLia failed:${e.message}")
            }
        }
    }
}
