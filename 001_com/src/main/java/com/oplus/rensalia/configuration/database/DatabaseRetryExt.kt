/*
 * Runs a database block, retrying it with growing sleeps while SQLite reports the database locked,
 * and returns null once the retries run out.
 */
package com.oplus.rensalia.configuration.database

import android.database.sqlite.SQLiteDatabaseLockedException
import com.oplus.rensalia.base.utils.LogUtil

private const val BASE_RETRY_DELAY_MS = 20L
private const val DELAY_TIME = 3000L
private const val MAX_ALLOWED_RETRIES = 5

fun <T> withDbRetry(maxRetries: Int = 3, block: () -> T): T? {
    val actualRetries = maxRetries.coerceAtMost(MAX_ALLOWED_RETRIES)
    // The range is inclusive, so maxRetries 3 gives four attempts with sleeps of 20, 40 and 80 ms
    // between them; a negative value runs nothing and returns null.
    for (retry in 0..actualRetries) {
        try {
            return block()
        } catch (e: SQLiteDatabaseLockedException) {
            if (retry == actualRetries) {
                LogUtil.debug("withDbRetry", "DB operation failed after $actualRetries retries")
                return null
            }
            LogUtil.debug("withDbRetry", "Retrying, attempt $retry")
            // Exponential backoff, capped at DELAY_TIME
            val delay = (BASE_RETRY_DELAY_MS * (1 shl retry)).coerceAtMost(DELAY_TIME)
            Thread.sleep(delay)
        }
    }
    return null
}
