/*
 * Keeps authorization state for each caller in static concurrent maps keyed by pid and uid.
 * Writers record a status and, for OCS callers, an optional auth code. Readers check the status
 * without locking, and unknown callers read as unauthorized.
 */
package com.oplus.rensalia.auth

import java.util.concurrent.ConcurrentHashMap

class AuthServer {
    companion object {
        private const val TAG = "AuthServer"
        const val OCS_PACKAGE_1 = "com.oplus.ocs"
        const val OCS_PACKAGE_2 = "com.coloros.ocs.opencapabilityservice"
        private val authedMap = ConcurrentHashMap<Long, Boolean>()
        private val authCodeMap = ConcurrentHashMap<Long, ByteArray>()

        private fun getKey(pid: Int, uid: Int): Long {
            // pid fills the high 32 bits and uid the low 32; for example pid 1, uid 10000 gives
            // 4294977296.
            return (pid.toLong() shl 32) or uid.toLong()
        }

        fun isCallingAuthorized(pid: Int, uid: Int): Boolean {
            return authedMap[getKey(pid, uid)] ?: false
        }

        @JvmStatic
        @Synchronized
        fun putAuthStatus(pid: Int, uid: Int, status: Boolean) {
            authedMap[getKey(pid, uid)] = status
        }

        @JvmStatic
        @Synchronized
        fun putAuthStatusByOcs(pid: Int, uid: Int, status: Boolean, authCode: ByteArray?) {
            authedMap[getKey(pid, uid)] = status
            if (authCode != null) authCodeMap[getKey(pid, uid)] = authCode
        }
    }
}
