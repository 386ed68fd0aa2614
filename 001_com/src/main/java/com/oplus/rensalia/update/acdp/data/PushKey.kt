/*
 * Describes one pushed resource as a Room row in pushkey_table, also read from JSON by Gson, where
 * unit-type and file-download-priority map to camel-case properties.
 */
package com.oplus.rensalia.update.acdp.data

import androidx.annotation.Keep
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName

/**
 * All properties have defaults, giving a no-argument constructor; id is the Room primary key.
 */
@Keep
@Entity(tableName = "pushkey_table")
data class PushKey(
    /**
     * 资源唯一ID
     */
    @PrimaryKey
    val id: String = "",
    /**
     * 资源Key
     */
    val key: String = "",
    /**
     * Unit Type
     */
    @SerializedName("unit-type")
    val unitType: String = "",
    /**
     * 资源下载地址
     */
    val url: String = "",
    /**
     * 下载优先级
     */
    @SerializedName("file-download-priority")
    val fileDownloadPriority: Int = 0,
    /**
     * 资源状态
     */
    val status: Int = 0
) {
    // url is left out of the string form
    override fun toString(): String {
        return "PushKey(id='$id', key='$key', unitType='$unitType', fileDownloadPriority=$fileDownloadPriority, status=$status)"
    }
}
