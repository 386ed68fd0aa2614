/*
 * Holds one unit's publish record: id, type and version, the region (the cached one unless given),
 * query flags and a retry count.
 */
package com.oplus.aiunit.third.mdp.data

import androidx.annotation.Keep
import com.oplus.rensalia.base.utils.Utils

@Keep
data class UnitPublish(
    var unitId: Int,
    var unitType: String,
    var publishVersion: Long,
    var sourceRegion: String = Utils.getCachedRegion(),
    var querySuccess: Boolean = false,
    var isConfigExist: Boolean = false,
    var retryTimes: Int = 0
)
