package com.oplus.rensalia.configuration

import com.oplus.rensalia.base.compat.SystemPropertiesCompat

/**
 * Debug environment check
 */
internal object DebugEnvCheck : () -> Boolean {
    /**
     * Check if in debug environment
     */
    override fun invoke(): Boolean {
        // An unset property reads as "release", so only an exact "debug" returns true.
        return SystemPropertiesCompat.getString("debug.rensalia.unit_state.env","release") == "debug"
    }

}
