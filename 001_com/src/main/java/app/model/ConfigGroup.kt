/*
 * Plain holder pairing an id and optional label with an IndexColumns array.
 */
package app.model

import app.dbschema.IndexColumns

class ConfigGroup {
    var id: Int = 0
    var label: String? = null
    var items: Array<IndexColumns> = emptyArray()
}
