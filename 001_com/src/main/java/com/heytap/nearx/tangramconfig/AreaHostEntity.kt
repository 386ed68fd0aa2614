/*
 * Holds one region's host record (country code, host, area, tag and a mutable state), with
 * FieldIndex numbering the fields.
 */
package com.heytap.nearx.tangramconfig

import com.heytap.nearx.tangramconfig.anotation.FieldIndex

data class AreaHostEntity(
    @FieldIndex(index = 2)
    val countryCode: String? = "",
    @FieldIndex(index = 1)
    val host: String = "",
    @FieldIndex(index = 3)
    val area: String = "",
    @FieldIndex(index = 4)
    val tag: String = "",
    var state: Int = 0
) {

    /**
     * Builds the same record with tag set to an empty string.
     */
    constructor(
        countryCode: String? = "",
        host: String = "",
        area: String = "",
        state: Int = 0
    ) : this(
        countryCode,
        host,
        area,
        "",
        state
    )
}
