/*
 * Names system configuration keys; COUNTRY is the only one declared.
 */
package com.oplus.rensalia.dratelin.data.event

enum class SysConfig {
    COUNTRY,
}
