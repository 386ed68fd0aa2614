/*
 * Holds one publish record whose four fields carry FieldIndex positions 1 to 4, defaulting to zero
 * or the empty string, and prints under the NearXPublishRecord label.
 */
package app.config.nearx

import com.heytap.nearx.tangramconfig.anotation.FieldIndex

data class PublishRecord(
    @FieldIndex(index = 1) val unitId: Int = 0,
    @FieldIndex(index = 2) val unitType: String = "",
    @FieldIndex(index = 3) val configCode: String = "",
    @FieldIndex(index = 4) val publishVersion: Long = 0,
) {
    override fun toString(): String {
        return "NearXPublishRecord(unitId=$unitId, unitType=$unitType, configCode=$configCode, publishVersion=$publishVersion)"
    }
}
