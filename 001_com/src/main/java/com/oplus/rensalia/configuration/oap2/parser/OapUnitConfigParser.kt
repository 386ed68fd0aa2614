/*
 * Turns a metadata Bundle into an AssetOapConfig marked as preinstalled. oapId, oapName,
 * oapVersion and oapApi are required, and if any one is missing the result is null. The oaa JSON
 * string is optional and is parsed into a list of ints. The filled config goes through
 * adaptAssetOapConfig before it is returned.
 */
package com.oplus.rensalia.configuration.oap2.parser

import android.os.Bundle
import com.google.gson.reflect.TypeToken
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.ParseUtil
import com.oplus.rensalia.configuration.data.assets.AssetOapConfig
import com.oplus.rensalia.configuration.data.assets.AssetUnitConfig
import java.lang.reflect.Type

class OapUnitConfigParser : IOap2UnitConfigParser {
    companion object {
        private const val TAG = "OapUnitConfigParser"
    }

    override fun parseUnitConfig(metaData: Bundle): AssetUnitConfig? {
        if (!metaData.containsKey("oapId")) {
            LogUtil.warn(TAG, "parseUnitConfig:no oapId")
            return null
        }
        val oapId = metaData.getInt("oapId")
        // getString gives null for a missing key, so the elvis run block logs and returns null
        // from the whole method.
        val oapName = metaData.getString("oapName") ?: run {
            LogUtil.warn(TAG, "parseUnitConfig:no oapName")
            return null
        }
        if (!metaData.containsKey("oapVersion")) {
            LogUtil.warn(TAG, "parseUnitConfig:no oapVersion")
            return null
        }
        val oapVersion = metaData.getInt("oapVersion")
        val oapApi = metaData.getString("oapApi") ?: run {
            LogUtil.warn(TAG, "parseUnitConfig:no oapApi")
            return null
        }
        // A missing oaa only logs; the null string is still handed to ParseUtil.
        val oaaList = metaData.getString("oaa") ?: run {
            LogUtil.warn(TAG, "parseUnitConfig: no oaa")
            null
        }
        // getBoolean defaults to false when the key is absent.
        val isLLM = metaData.getBoolean("isLLM")
        val isCloudApi = metaData.getBoolean("isCloudApi")

        val unitConfig = AssetOapConfig()
        unitConfig.run {
            this.oapId = oapId
            this.oapName = oapName
            // Widened to Long for the config field.
            this.oapVersion = oapVersion.toLong()
            this.oapApi = oapApi
            val type: Type = object : TypeToken<List<Int>>() {}.type
            this.oaa = ParseUtil.parseJsonFromString(oaaList, type)
            this.isLLM = isLLM
            this.isCloudApi = isCloudApi
            this.preinstall = true
        }
        unitConfig.adaptAssetOapConfig()
        return unitConfig
    }
}
