/*
 * Cloud configuration entry: a required type code, with path, file and publish info defaulting to
 * empty values.
 */
package app.cloud

import com.oplus.rensalia.downloadmanager.data.AIFile
import com.oplus.aiunit.third.mdp.data.UnitPublish

data class CloudConfig(
    val type: Int,
    val filepath: String = "",
    val file: AIFile = AIFile(),
    val unitPublish: UnitPublish = UnitPublish(0, "", 0L),
) {
    companion object
}
