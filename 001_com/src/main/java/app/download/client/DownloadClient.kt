/*
 * Sends replies from the download service to one client through that client's Messenger. callFail2
 * and callQuery each pack a group name, a reply command and their values into a Bundle on a pooled
 * Message, then hand it to sendMessage2. When a send throws, sendMessage2 drops the messenger and
 * every stored request, so later replies do nothing until messenger is set again.
 */
package app.download.client

import android.os.Bundle
import android.os.Message
import android.os.Messenger
import app.download.request.DownloadRequest
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.downloadmanager.data.ClientInfo
import java.util.concurrent.ConcurrentHashMap

/**
 * description: 下载服务客户端
 */
class DownloadClient(val clientInfo: ClientInfo) {
    /**
     * Starts null, and sendMessage2 resets it to null whenever a send throws.
     */
    var messenger: Messenger? = null
    var commandSeq: Int = 1
    var sessionCount: Int = 0
    /**
     * Requests keyed by string; sendMessage2 empties this map together with dropping messenger.
     */
    val callbacks = ConcurrentHashMap<String, DownloadRequest>()

    companion object {
        private const val TAG = "DownloadClient"

        // 传递数据key
        private const val KEY_GROUP_NAME = "ai::key::download::group_name"
        private const val KEY_COMMAND = "ai::key::download::response_command"
        private const val KEY_ERROR_CODE = "ai::key::download::error_code"

        // 传递值，文件状态更变
        private const val KEY_STATE = "ai::key::download::state"

        private const val KEY_FULL_SIZE = "ai::key::download::full_size"
        private const val KEY_OFFSET_SIZE = "ai::key::download::offset_size"

        // 回复命令：失败
        private const val COMMAND_FAIL = 7

        // 回复命令：查询结果
        private const val COMMAND_QUERY = 9
    }

    /**
     * With a null messenger the safe call skips the send without any log or error.
     */
    fun sendMessage2(msg: Message) {
        try {
            messenger?.send(msg)
        } catch (e: Throwable) {
            LogUtil.error(TAG, "sendMessage(),error = ${e.message}")
            messenger = null
            callbacks.clear()
        }
    }

    /**
     * Returns early with a warning when messenger is null, so no Message is obtained.
     */
    fun callFail2(errorCode: Int, groupName: String) {
        val server = messenger
        if (server == null) {
            LogUtil.warn(TAG, "callFail() messenger is null.")
            return
        }
        val msg = Message.obtain()
        val bundle = Bundle()
        bundle.putString(KEY_GROUP_NAME, groupName)
        bundle.putInt(KEY_COMMAND, COMMAND_FAIL)
        bundle.putInt(KEY_ERROR_CODE, errorCode)
        msg.data = bundle
        sendMessage2(msg)
        LogUtil.debug(TAG, "callFail groupName:$groupName err:$errorCode")
    }

    /**
     * Has no null check of its own, so with no messenger it still builds and logs the Bundle, and
     * sendMessage2 then sends nothing.
     */
    fun callQuery(groupName: String, state: Int, fullSize: Long, offsetSize: Long) {
        val bundle = Bundle()
        bundle.apply {
            putString(KEY_GROUP_NAME, groupName)
            putInt(KEY_COMMAND, COMMAND_QUERY)
            putInt(KEY_STATE, state)
            putLong(KEY_FULL_SIZE, fullSize)
            putLong(KEY_OFFSET_SIZE, offsetSize)
        }
        LogUtil.debug(TAG, "callQuery " + bundle)
        val msg = Message.obtain()
        msg.data = bundle
        sendMessage2(msg)
    }

    override fun toString(): String {
        return "DownloadClient($clientInfo)"
    }
}
