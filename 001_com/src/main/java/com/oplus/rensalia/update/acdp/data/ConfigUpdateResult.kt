/*
 * Enumerates four config update outcomes: success, retry needed, failure or skipped.
 */
package com.oplus.rensalia.update.acdp.data

enum class ConfigUpdateResult {
    SUCCESS, NEED_RETRY, FAILED, SKIPPED
}
