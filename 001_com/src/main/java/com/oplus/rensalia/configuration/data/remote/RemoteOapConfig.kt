/*
 * Holds a remote OAP unit entry that lists the OAA ids it depends on, and converts it either into
 * a local OapConfig or into a copy of itself. Each conversion runs the parent's copy step first
 * and then adds the OAP fields. The dependency lookups append the oaa and optOaa lists to whatever
 * the parent reports.
 */
package com.oplus.rensalia.configuration.data.remote

import androidx.annotation.Keep
import com.oplus.rensalia.configuration.data.UnitType
import com.oplus.rensalia.configuration.data.base.DependConfig
import com.oplus.rensalia.configuration.data.local.OapConfig

@Keep
class RemoteOapConfig : RemoteUnitConfig() {
    var oapApi: String = ""
    var oapName: String = ""
    var oapId: Int = 0
    var oapVersion: Long = 0
    var oaa: List<Int>? = null
    var optOaa: List<Int>? = null

    /**
     * Tags every instance as an OAP unit at construction, including the fresh instance that clone
     * creates.
     */
    init {
        unitType = UnitType.OAP.value
    }

    /**
     * On top of the parent's fields, this copies only the two dependency lists; oapApi, oapName,
     * oapId and oapVersion are not written to the local config.
     */
    private fun buildOap(config: OapConfig) {
        super.buildUnit(config)
        config.oaa = oaa
        config.optOaa = optOaa
    }

    /**
     * The lists are assigned by reference, so the copy and this instance share the same oaa and
     * optOaa list objects.
     */
    private fun buildRemoteOap(config: RemoteOapConfig) {
        super.buildRemote(config)
        config.oapApi = oapApi
        config.oapName = oapName
        config.oapId = oapId
        config.oapVersion = oapVersion
        config.oaa = oaa
        config.optOaa = optOaa
    }

    public override fun clone(): RemoteOapConfig {
        val config = RemoteOapConfig()
        buildRemoteOap(config)
        return config
    }

    override fun toString(): String {
        return super.toString().dropLast(1) +
            ", oapApi=$oapApi, oapName='$oapName', oapId=$oapId, oapVersion=$oapVersion" +
            ", oaa=$oaa, optOaa=$optOaa" +
            ")"
    }

    /**
     * Keeps the parent's ids first, then oaa, then optOaa, without removing duplicates; with no
     * parent ids, oaa [3, 5] and optOaa [7], the result is [3, 5, 7].
     */
    override fun getChildren(): List<Int> {
        return mutableListOf<Int>().apply {
            addAll(super.getChildren())
            oaa?.let { addAll(it) }
            optOaa?.let { addAll(it) }
        }
    }

    /**
     * Pairs each id with a boolean: true for ids from oaa and false for ids from optOaa, in the
     * same order as getChildren.
     */
    override fun getChildrenDetail(): List<DependConfig> {
        return mutableListOf<DependConfig>().apply {
            addAll(super.getChildrenDetail())
            oaa?.let { it -> addAll(it.map { id -> DependConfig(id, true) }) }
            optOaa?.let { it -> addAll(it.map { id -> DependConfig(id, false) }) }
        }
    }

    fun toOapConfig(): OapConfig = OapConfig().also { buildOap(it) }
}
