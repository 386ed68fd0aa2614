/*
 * Picks the config update helper. A debug system property forces MdpUpdateHelper. Otherwise
 * AcdpUpdateHelper is returned only on domestic builds whose switch config channel equals the ACDP
 * id, and MdpUpdateHelper in every other case. The switch config and the property are read once,
 * when the factory is constructed.
 */
package com.oplus.rensalia.update.helper

import androidx.annotation.Keep
import com.oplus.rensalia.base.AppStatusOwner
import com.oplus.rensalia.base.compat.SystemPropertiesCompat
import com.oplus.rensalia.base.loader.ConfigLoaderUtils
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.aiunit.update.IConfigUpdateCallback
import com.oplus.rensalia.update.UpdateHelperDependencies
import com.oplus.rensalia.update.helper.data.UpdateChannelID
import com.oplus.aiunit.update.mdp.IUpdateHelper
import com.oplus.rensalia.update.mdp.MdpUpdateHelper

class UpdateHelperFactory {
    companion object {
        private const val ACDP_SWITCH_CONFIG_NAME = "acdp_switch_config"

        private const val KEY_PROP_SWITCH_MDP_DEBUG = "aisubsystem.switch_mdp.test"

        private const val TAG = "UpdateHelperFactory"
    }

    private val channelSwitchConfig = ConfigLoaderUtils.getNewestConfig(ACDP_SWITCH_CONFIG_NAME, ChannelSwitchConfig::class.java)
    private val debugSwitch2Mdp = SystemPropertiesCompat.getBoolean(KEY_PROP_SWITCH_MDP_DEBUG)

    fun getUpdateHelper(
        dependencies: UpdateHelperDependencies,
        updateCallback: IConfigUpdateCallback
    ): IUpdateHelper {
        if (debugSwitch2Mdp) {
            LogUtil.debug(TAG, "getUpdateHelper switch to mdp debug")
            return MdpUpdateHelper(updateCallback, dependencies)
        }

        // With no loaded config the channel falls back to the MDP id, even though the data class
        // defaults to ACDP.
        val channel = channelSwitchConfig?.id?: UpdateChannelID.MDP.id
        LogUtil.debug(TAG, "channelSwitchConfig:$channelSwitchConfig channel:$channel")

        return if (AppStatusOwner.isDomestic() && channel == UpdateChannelID.ACDP.id) {
            LogUtil.debug(TAG, "getUpdateHelper switch to adp")
            AcdpUpdateHelper(updateCallback, dependencies)
        } else {
            MdpUpdateHelper(updateCallback, dependencies)
        }
    }

    /**
     * Keep stops code shrinking from removing or renaming this class, whose name and field are
     * needed when the config loader builds it.
     */
    @Keep
    data class ChannelSwitchConfig(
        var id: Int = UpdateChannelID.ACDP.id
    )
}
