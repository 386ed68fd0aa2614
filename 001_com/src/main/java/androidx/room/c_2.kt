/*
 * Runnable that dispatches on a: 0 and 1 pass c and b to static helpers, and any other value
 * destroys b's clientId in c's taskHub; a wrong c or b type throws when run executes.
 */
package androidx.room

import com.ixsalin.cryptography.core.CryptoCore
import com.oplus.aiunit.schedule.client.AIClient
import com.oplus.rensalia.schedule.client.ClientManager

/**
 * 根据 [a] 的值执行对应操作的 Runnable。
 */
class c_2(
    @JvmField val c: Any?,
    @JvmField val b: Any?,
    @JvmField val a: Int
) : Runnable {
    override fun run() {
        when (a) {
            0 -> QueryInterceptorDatabase.i(c as QueryInterceptorDatabase, b as String)
            1 -> CryptoCore.b(c as CryptoCore, b as String)
            else -> (c as ClientManager).taskHub.destroy((b as AIClient).clientId)
        }
    }
}
