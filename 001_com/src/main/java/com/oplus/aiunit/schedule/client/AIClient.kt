/*
 * Describes one connected caller, keyed by pid, uid and package name, with its SDK version,
 * connection flag, status listener and the unit ids it holds. fromIntent builds an instance from
 * the intent's type or extras and returns null when no package name can be found. isValid and
 * isSdkSupported check the stored values. reset and removeUnit clear the per-connection state.
 */
package com.oplus.aiunit.schedule.client

import android.content.Intent
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.Utils
import com.oplus.aiunit.core.callback.IUnitStatusListener
import java.util.concurrent.CopyOnWriteArrayList

class AIClient(
    val clientPid: Int, val clientUid: Int, val packageName: String
) {

    var sdkVersion: Int = 0

    var connected: Boolean = false

    var statusListener: IUnitStatusListener? = null

    /**
     * Computed once from the constructor values, so clientPid, clientUid and packageName, which
     * are all vals, always match it.
     */
    var clientId: String = Utils.buildProcessKey(clientPid, clientUid, packageName)

    val unitIds: CopyOnWriteArrayList<Int> = CopyOnWriteArrayList()

    // Session hold by this client
    var sessionCount: Int = 0

    init {
        // Every new instance therefore starts with sessionCount at 1, not 0.
        sessionCount++
    }

    @Suppress("UNNECESSARY_SAFE_CALL")
    fun isValid(): Boolean {
        // True only when connected and both pid and uid are zero or more; fromIntent fills missing
        // pid or uid with -1, so such clients fail this check.
        return connected && clientPid?.let { it >= 0 } == true && clientUid?.let { it >= 0 } == true
    }

    fun isSdkSupported(): Boolean {
        // sdkVersion stays 0 when the intent has no sdk_version extra, so such clients are
        // unsupported.
        return sdkVersion >= 130
    }

    /**
     * Only connection state, listener and unit ids are cleared; clientId, sdkVersion and
     * sessionCount keep their values, and isValid returns false afterwards.
     */
    fun reset() {
        LogUtil.i(TAG, "reset $this, infoSize:${unitIds.size}")
        connected = false
        statusListener = null
        unitIds.clear()
    }

    fun removeUnit(unitId: Int) {
        LogUtil.i(TAG, "removeInfo $this, unitId:$unitId, infoSize:${unitIds.size}")
        unitIds.remove(unitId)
    }

    override fun toString(): String {
        return "AIClient[id: $clientId, sdk: $sdkVersion, session:$sessionCount]"
    }

    companion object {
        private const val TAG = "AIClient"

        @JvmStatic
        fun fromIntent(intent: Intent?): AIClient? {
            if (intent == null) return null
            val bundle = intent.extras
            // 未携带package_name时, 不创建client
            val packageName = intent.type ?: intent.extras?.getString("package::package_name") ?: return null
            val clientPid = bundle?.getInt("package::client_pid", -1) ?: -1
            val clientUid = bundle?.getInt("package::client_uid", -1) ?: -1

            val client = AIClient(clientPid, clientUid, packageName)
            client.also {
                if (bundle != null) {
                    // package version is read but not kept
                    bundle.getLong("package::package_version", 0L)
                    it.sdkVersion = bundle.getInt("package::sdk_version", 0)
                }
            }
            return client
        }
    }
}
