/*
 * Lets a UnitConfig be used as a plain function that returns its detectName unchanged.
 */
package com.oplus.rensalia.configuration.router

import com.oplus.aiunit.configuration.data.base.UnitConfig

/**
 * Get DetectName by [UnitConfig]
 */
object DetectNameSelector : (UnitConfig) -> String {
    override fun invoke(p1: UnitConfig): String {
        return p1.detectName;
    }

}
