/*
 * One stored attribute of one named config, with its value kept as text and a type code. Because
 * the primary key is (name, attribute_id), a REPLACE insert overwrites that exact attribute.
 */
package com.oplus.rensalia.configuration.database

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(tableName = "configTable", primaryKeys = ["name", "attribute_id"])
data class ConfigEntity(
    @ColumnInfo(name = "name")
    val name: String,

    @ColumnInfo(name = "attribute_id")
    val attributeId: Int,

    @ColumnInfo(name = "value_type")
    val valueType: Int,

    @ColumnInfo(name = "value")
    val value: String?,
)
