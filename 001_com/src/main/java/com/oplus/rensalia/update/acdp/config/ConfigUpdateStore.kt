/*
 * Applies one remote configuration JSON to the unit router's update and local stores, with
 * updateRemoteConfig choosing the handler from the unit type string. Engine and OAA payloads
 * register their AI file in the update store first, then merge their publish info locally. OAP,
 * group and plain-unit payloads are converted to a unit config, written to the update store,
 * shallow-merged into the local store, and then have their AI files registered. Around each
 * unit-config write, the router's current config for that unit id is added to preUpdateConfigs
 * before the write and to postUpdateConfigs after it. False is returned when parsing fails or when
 * an engine or OAA file is rejected.
 */
package com.oplus.rensalia.update.acdp.config

import android.content.Context
import com.google.gson.reflect.TypeToken
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.ParseUtil
import com.oplus.rensalia.configuration.data.UnitType
import com.oplus.rensalia.configuration.data.base.ConfigParser
import com.oplus.aiunit.configuration.data.base.UnitConfig
import com.oplus.rensalia.configuration.data.remote.RemoteEngineConfig
import com.oplus.rensalia.configuration.data.remote.RemoteOaaConfig
import com.oplus.rensalia.configuration.data.remote.RemoteUnitConfig
import com.oplus.aiunit.configuration.router.UnitRouter
import com.oplus.rensalia.update.WholePackAdapter

/**
 * Both sets belong to the caller and are filled in place; a unit id the router doesn't know is not
 * recorded, so a set can hold fewer entries than the number of units processed.
 */
internal class ConfigUpdateStore(
    context: Context,
    private val preUpdateConfigs: MutableSet<UnitConfig>,
    private val postUpdateConfigs: MutableSet<UnitConfig>
) {
    /**
     * The router is looked up on first use, so nothing is resolved until an update runs, and both
     * stores come from this one router.
     */
    private val unitRouter by lazy { UnitRouter.getInstance(context) }

    private val updateStore by lazy { unitRouter.updateStore }

    private val localStore by lazy { unitRouter.localStore }

    /**
     * Adds nothing when the router has no unit with this id, for example a unit being recorded
     * before it has ever been stored.
     */
    private fun recordUnitConfig(updateConfigs: MutableSet<UnitConfig>, unitId: Int) {
        val unitConfig = unitRouter.getUnitById(unitId) ?: return
        updateConfigs.add(unitConfig)
    }

    private fun updateRemoteEngineConfig(engineJson: String, overwrite: Boolean): Boolean {
        val type = object : TypeToken<RemoteEngineConfig>() {}.type
        val engine = ParseUtil.parseJsonFromString<RemoteEngineConfig>(engineJson, type)

        if (engine == null) {
            LogUtil.debug(TAG, "updateRemoteEngineConfig engine is null")
            return false
        }
        // The file is registered before the publish info is merged, so a rejected file leaves the
        // local publish state untouched.
        if (!updateStore.setFile(engine.getAIFile())) {
            LogUtil.error(TAG, "updateRemoteEngineConfig empty $engine")
            return false
        }
        localStore.updatePublish(engine.getUnitPublish(), overwrite)
        return true
    }

    private fun updateRemoteGroupConfig(groupJson: String, overwrite: Boolean): Boolean {
        val group = updateStore.parseGroupConfig(groupJson)
        if (group == null) {
            LogUtil.debug(TAG, "updateRemoteGroupConfig group is null")
            return false
        }
        val groupUnitConfig = group.toUnitConfig()
        recordUnitConfig(preUpdateConfigs, groupUnitConfig.unitId)
        updateStore.setUnitConfig(groupUnitConfig)
        // Both merge flags follow overwrite here, whereas the OAP path always passes true as the
        // first flag.
        localStore.mergeConfigShallow(groupUnitConfig, overwrite, overwrite)
        recordUnitConfig(postUpdateConfigs, groupUnitConfig.unitId)

        val unitList = group.unitList
        // Member units go through the same per-unit path as plain units, and the group still
        // returns true whatever happens to its members.
        unitList?.forEach {
            updateRemoteUnit(it, overwrite)
        }
        return true
    }

    private fun updateRemoteOaaConfig(oaaJson: String, overwrite: Boolean): Boolean {
        val type = object : TypeToken<RemoteOaaConfig>() {}.type
        val oaa = ParseUtil.parseJsonFromString<RemoteOaaConfig>(oaaJson, type)
        if (oaa == null) {
            LogUtil.debug(TAG, "updateRemoteOaaConfig oaa is null")
            return false
        }
        if (!updateStore.setFile(oaa.getAIFile())) {
            LogUtil.error(TAG, "updateRemoteOaaConfig empty $oaa")
            return false
        }
        localStore.updatePublish(oaa.getOaaPublish(), overwrite)
        return true
    }

    private fun updateRemoteOapConfig(jsonStr: String, overwrite: Boolean): Boolean {
        val oap = updateStore.parseOapConfig(jsonStr)
        if (oap == null) {
            LogUtil.debug(TAG, "updateRemoteOapConfig oap is null")
            return false
        }

        // Whole-pack payloads are adapted before the AI files are read and the config is
        // converted, so both steps see the adapted data.
        if (oap.isWholePack) {
            WholePackAdapter.adapt(oap)
        }

        val listAiFiles = oap.getAIFiles()

        val oapUnitConfig = oap.remoteTransformToLocal()
        recordUnitConfig(preUpdateConfigs, oapUnitConfig.unitId)
        updateStore.setUnitConfig(oapUnitConfig)
        localStore.mergeConfigShallow(oapUnitConfig, true, overwrite)
        recordUnitConfig(postUpdateConfigs, oapUnitConfig.unitId)

        // Unlike the engine and OAA paths, a rejected file here does not change the result.
        listAiFiles?.forEach {
            updateStore.setFile(it)
        }

        return true
    }

    private fun updateRemoteUnit(remote: RemoteUnitConfig, overwrite: Boolean) {
        val listAiFiles = remote.getAIFiles()

        val oapUnitConfig = remote.remoteTransformToLocal()
        recordUnitConfig(preUpdateConfigs, oapUnitConfig.unitId)
        updateStore.setUnitConfig(oapUnitConfig)
        localStore.mergeConfigShallow(oapUnitConfig, overwrite, overwrite)
        recordUnitConfig(postUpdateConfigs, oapUnitConfig.unitId)

        listAiFiles?.forEach {
            updateStore.setFile(it)
        }
    }

    private fun updateRemoteUnitConfig(jsonStr: String, overwrite: Boolean): Boolean {
        val remote = ConfigParser.createRemoteFromJsonStr(jsonStr)
        if (remote == null) {
            LogUtil.debug(TAG, "updateRemoteUnitConfig remote is null")
            return false
        }
        updateRemoteUnit(remote, overwrite)
        return true
    }

    fun updateRemoteConfig(unitType: String, jsonStr: String, overwrite: Boolean): Boolean {
        LogUtil.debug(TAG, "updateRemoteConfig unitType:$unitType jsonStr:$jsonStr")
        // The type checks run in this order, so the first predicate that matches wins, and any
        // unrecognised type is parsed as a plain unit config.
        val updateSuccess = when {
            UnitType.isEngine(unitType) -> updateRemoteEngineConfig(jsonStr, overwrite)
            UnitType.isOaa(unitType) -> updateRemoteOaaConfig(jsonStr, overwrite)
            UnitType.isOap(unitType) -> updateRemoteOapConfig(jsonStr, overwrite)
            UnitType.isGroup(unitType) -> updateRemoteGroupConfig(jsonStr, overwrite)
            else -> updateRemoteUnitConfig(jsonStr, overwrite)
        }
        return updateSuccess
    }

    companion object {
        private const val TAG = "ConfigUpdateStore"
    }
}
