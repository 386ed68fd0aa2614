/*
 * Holds one resource's install record as a Room row whose key is the combination of id, version
 * and name, so one id can have several rows that differ by version or name. The same class is
 * Parcelable, so a record can be passed in a Bundle or Intent. toResConfig copies only the
 * descriptive fields into a ResConfig, and toString gives a short form for logs.
 */
package com.oplus.rensalia.orange.data

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import androidx.room.Entity
import kotlinx.parcelize.Parcelize

@Keep
@Entity(tableName = "InstallConfigurationTable", primaryKeys = ["id", "version", "name"])
@Parcelize
data class InstallConfiguration(
    var id: String = "",
    var version: Int = 0,
    var name: String = "",
    var type: ResType = ResType.FILE,
    var state: InstallState = InstallState.UNKNOWN,
    var sourceScheme: String = "assets",
    var sourcePath: String? = null,
    var sourceSize: Long = 0L,
    var sourceHash: String = "",
    var copiedPath: String? = null,
    var subInstallDir: String = "",
    var updateTime: String = "",
    var autoUninstall: Boolean = true,
    var unzipDirList: List<String> = emptyList(),
    var schemaVersion: Pair<Int, Int> = Pair(1, 0)
) : Parcelable {
    /**
     * The result leaves out state, sourceScheme, sourcePath, copiedPath and updateTime, so it
     * describes the resource and not its install progress.
     */
    fun toResConfig(): ResConfig {
        // The first eight arguments are positional, so their order must match the ResConfig
        // constructor; the last two are passed by name.
        return ResConfig(this.id, this.version, this.name, sourceSize, sourceHash,
            type, subInstallDir, autoUninstall, unzipDirList = unzipDirList, schemaVersion = schemaVersion)
    }

    /**
     * The output omits sourceHash, subInstallDir, updateTime, sourceScheme and autoUninstall, and
     * a null sourcePath or copiedPath is printed as the text null.
     */
    override fun toString(): String = StringBuilder()
        .append("InstallConfiguration(")                    // prefix
        .append(id).append(", ")                            // id
        .append(version).append(", ")                       // version
        .append(name).append(", ")                          // name
        .append(state).append(", ")                         // installation state
        .append(sourceSize).append(", ")                    // source size
        .append(type).append(", ")                          // type
        .append(unzipDirList).append(", ")                  // unzip list
        .append(schemaVersion).append(", ")                 // schema version
        .append(sourcePath).append(", ")                    // sourcePath
        .append(copiedPath)                                 // copied path
        .append(')')                                        // postfix
        .toString()
}
