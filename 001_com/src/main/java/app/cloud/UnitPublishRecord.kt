/*
 * Immutable publish record of a unit; the public constructor takes the fields in a different
 * order, and the no-arg one gives empty values.
 */
package app.cloud

data class UnitPublishRecord private constructor(
    val unitId: Int,
    val unitType: String,
    val configCode: String,
    val publishVersion: Long,
) {
    constructor(unitType: String, publishVersion: Long, unitId: Int, configCode: String) :
        this(unitId, unitType, configCode, publishVersion)

    constructor() : this("", 0L, 0, "")
}
