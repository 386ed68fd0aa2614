/*
 * Contract: build an AssetUnitConfig from a metadata Bundle alone, null on failure.
 */
package com.oplus.rensalia.configuration.oap2.parser

import android.os.Bundle
import com.oplus.rensalia.configuration.data.assets.AssetUnitConfig

interface IOap2UnitConfigParser {
    fun parseUnitConfig(metadata: Bundle): AssetUnitConfig?
}
